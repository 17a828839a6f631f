/*
 * Binds one list row to a form value and lets formulas and clicks act on it. The constructor finds
 * the overlay, checkbox and cell layout, builds one SView per accepted cell control, and creates
 * two formula managers from shared prototypes, both disabled. setValues fills each view from the
 * row's datasource item while formulas are paused. performCalculations must follow it: it hands
 * the form value to both managers, wires their recalculation callbacks to the views, and runs
 * default-value formulas before control formulas. setState drives the selection, edit and delete
 * overlay, and clicks go to the inherited listener.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.DSCalculatedFieldView;
import com.solrafen.norranex.ui.view.DefaultValueFormulasManager;
import com.solrafen.norranex.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SDataUploadInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCellViewHolder extends CellViewHolder {
	private static final String TAG = CustomCellViewHolder.class
			.getSimpleName();

	/**
	 * Assigned by setValues and read by performCalculations and every formula callback, so it is
	 * null until the first setValues call.
	 */
	public SFormValue formValue;
	/**
	 * Keyed by control id and filled once during build. Formula callbacks look views up here, so a
	 * recalculated id with no built view yields null and is skipped or only stored in the form
	 * value.
	 */
	public Map<String, SView> views = new HashMap<String, SView>();

	/**
	 * Built in build from the shared prototype and enabled only in performCalculations.
	 */
	public DefaultValueFormulasManager defaultValueFormulasManager;
	private SViewFactory viewFactory;
	private List<Control> cellControls;
	private OverlayItemView overlay;
	private CheckBox overlayCheckbox;
	private NewNorranexRequestor requestor;
	private CellViewState state;
	private ExpandableAbsoluteLayout cellLayout;
	/**
	 * The item bound by the last setValues call; setState passes it to the edit and delete
	 * permission checks, so those checks see the current row only after setValues.
	 */
	private DatasourceItem item;
	private View parentView;

	public CustomCellViewHolder(NewNorranexRequestor requestor,
								SViewFactory viewFactory, List<Control> cellControls,
								CellViewBackgroundProvider backgroundProvider,
								ControlValueFormulasManager formulasManagerPrototype,
								DefaultValueFormulasManager defaultValueFormulasManagerPrototype,
								View parentView, View itemView, int cellViewWidth, int cellViewHeight) {
		super(backgroundProvider, itemView);
		this.viewFactory = viewFactory;
		this.requestor = requestor;
		this.cellControls = cellControls;
		this.parentView = parentView;

		// The order matters: build attaches listeners to the views found here, and
		// setCellLayoutParams writes into itemView's existing layout params.
		findViews();
		build(formulasManagerPrototype, defaultValueFormulasManagerPrototype);
		setCellLayoutParams(cellViewWidth, cellViewHeight);
	}

	private void findViews() {
		overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
		overlayCheckbox = (CheckBox) overlay
				.findViewById(com.solrafen.draw.R.id.checkbox);
		cellLayout = (ExpandableAbsoluteLayout) itemView
				.findViewById(R.id.cell_layout);
	}

	protected void build(
			ControlValueFormulasManager formulasManagerPrototype,
			DefaultValueFormulasManager defaultValueFormulasManagerPrototype) {

		cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		// Builds the cell controls' views into cellLayout; the listener decides per control
		// whether to build it and records each created view by control id.
		LayoutBuilder.buildLayout(cellControls, cellLayout, null, true, viewFactory,
				new LayoutBuilder.LayoutBuilderListener() {

					@Override
					public void onBuildStarted() {

					}

					@Override
					public boolean onPreCreated(Control control) {
						// The decision is left to FormPageAdapter.checkButtonOnAllowed.
						return FormPageAdapter.checkButtonOnAllowed(control);
					}

					@Override
					public void onViewCreated(Control control, SView view) {
						views.put(control.getControlId(), view);
					}

					@Override
					public void onBuildFinished() {

					}
				}
		);

		// Each holder gets its own managers built from the factory's shared prototypes, so formula
		// state is per row. Both start disabled, so nothing recalculates before
		// performCalculations.
		ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
		formulasManager.setEnabled(false);

		DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueFormulasManagerPrototype);
		defaultValueFormulasManager.setEnabled(false);

		this.formulasManager = formulasManager;
		this.defaultValueFormulasManager = defaultValueFormulasManager;

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(CustomCellViewHolder.this);
				}
			}
		});

		// Reports the checkbox's state after the click has toggled it.
		overlayCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCheckChanged(CustomCellViewHolder.this,
							overlayCheckbox.isChecked());
				}
			}
		});

		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the overlay is routed through the checkbox, so it toggles and
				// fires the same onCheckChanged callback.
				overlayCheckbox.performClick();
			}
		});
	}

	/**
	 * Non-positive sizes fall back to defaults: width 0 becomes MATCH_PARENT and height 0 becomes
	 * 80, so (0, 0) gives a full-width row 80 high, while (300, 120) is used as given.
	 */
	private void setCellLayoutParams(int cellViewWidth, int cellViewHeight) {
		int width;
		if (cellViewWidth > 0) {
			width = cellViewWidth;
		} else {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		int height = cellViewHeight > 0 ? cellViewHeight : 80;

		itemView.getLayoutParams().height = height;
		itemView.getLayoutParams().width = width;
	}

	@Override
	public void setValues(final SFormValue formValue, final int position) {
		item = formValue.getDatasourceItem();
		// The background is chosen per bind from the row position and item, so recycled rows get
		// the right one.
		Drawable backgroundDrawable = backgroundProvider.getBackground(position, item);
		ViewUtils.setBackgroundDrawable(itemView, backgroundDrawable);

		this.formValue = formValue;

		// skip enabled formulas while values are being set
		boolean sourceEnableState = formulasManager.isEnabled();
		// The previous state is restored afterwards, so a holder whose performCalculations has not
		// yet run stays disabled.
		formulasManager.setEnabled(false);

		for (Control control : cellControls) {
			SView view = views.get(control.getControlId());
			if (view != null) {
				SValue value = SValueFactory
						.createControlValue(control, item);

				// With no value, the view keeps whatever it showed before and the form value gets
				// no entry for this control.
				if (value == null) {
					Log.e(TAG, "Datasource value for "
							+ control.getControlId() + " is null");
				} else {
					view.setValue(value);
					formValue.addControlValue(value);
				}

				// Button-like views report clicks to onSButtonClick on this holder.
				if (view instanceof SClickable) {
					((SClickable) view).setSButtonClickListener(this);
				}

				if (view instanceof SAddToFavoritesButtonView) {
					((SAddToFavoritesButtonView) view)
							.setDatasourceItem(item);
				}

				// store position in a view tag for convenient retrieval
				((View) view).setTag(-1, Integer.valueOf(position));
				// A new listener is attached on every bind; it holds the holder only weakly.
				view.setSViewListener(new CellViewSViewListener(this));
			}
		}

		formulasManager.setEnabled(sourceEnableState);

		// Refreshing happens after every value is set and formulas are re-enabled, so server
		// filter replacements see the complete form value.
		for (SView view : views.values()) {
			if (view instanceof Refreshable) {
				refreshRefreshableView(view.getControlId(), (Refreshable) view);
			}
		}
	}

	@Override
	public void performCalculations() {
		// Runs after setValues: the managers must see the current row's form value before their
		// listeners and full recalculation are wired.
		formulasManager.setFormValue(formValue);
		formulasManager.setEnabled(true);
		formulasManager
				.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {

					@Override
					public void valueRecalculated(String controlId, SValue value) {
						SView view = views.get(controlId);
						// Refreshable views reload their own data instead of taking the computed
						// value.
						if (view instanceof Refreshable) {
							refreshRefreshableView(controlId, (Refreshable) view);

						} else {
							SValue val = formValue
									.getValueByControlId(controlId);
							if (val == null) {
								// A control with no stored value gets a fresh SValue so the result
								// can still be shown and kept.
								val = new SValue(controlId);
							}
							val.setTextValue(value.getTextValue());
							val.setEmpty(false);

							if (view != null) {
								view.setValue(val);
							}
							formValue.addControlValue(val);
							// Feeding the new value back into the manager lets formulas that
							// depend on this control recalculate in turn.
							formulasManager.onValueUpdated(val);
						}
					}
				});
		formulasManager
				.setEnableRecalculatedListener(new ControlValueFormulasManager.OnEnableRecalculatedListener() {

					@Override
					public void enableRecalculated(String controlId,
												   boolean value) {
						SView view = views.get(controlId);
						if (view != null) {
							view.setViewEnabled(value);
						}
					}
				});

		formulasManager
				.setShowRecalculatedListener(new ControlValueFormulasManager.OnShowRecalculatedListener() {

					@Override
					public void showRecalculated(String controlId,
												 boolean isVisible) {
						SView view = views.get(controlId);
						if (view != null) {
							view.setVisible(isVisible);
						}
					}
				});

		formulasManager.setItemListValueRecalculatedListener(new ControlValueFormulasManager.OnItemListValueRecalculatedListener() {

			@Override
			public void itemListValueRecalculated(String controlId, String formulsField, SValue value) {
				SView view = views.get(controlId);
				// Only file upload views use item-list results. The formula field is mapped
				// through the FileUploadInput config to the field id stored on the view's value.
				if (view instanceof SDataUploadInputView) {
					SDataUploadInputView dataUploadInputView = (SDataUploadInputView) view;
					FileUploadInput fileUploadInput = (FileUploadInput) NorranexApplication.getConfig().getControlById(controlId);
					String id = fileUploadInput.getFieldIdByFormulaField(formulsField);
					dataUploadInputView.getValue().setFormulasFields(id, value.getTextValue());
				}
			}
		});

		defaultValueFormulasManager.setFormValue(formValue);
		defaultValueFormulasManager.setEnabled(true);
		defaultValueFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
			@Override
			public void defaultValueRecalculated(String controlId, SValue value) {
				// Defaults always produce a fresh SValue and replace any stored value. They are
				// pushed into formulasManager so control formulas later read them.
				SValue val = new SValue(controlId);
				val.setTextValue(value.getTextValue());

				SView view = views.get(controlId);
				if (view != null) {
					view.setValue(val);
				}
				formValue.addControlValue(val);
				formulasManager.onValueUpdated(val);

				if (view instanceof Refreshable) {
					((Refreshable) view).refresh();
				}
			}
		});

		// Default values are computed first so the control-formula pass below works on them.
		defaultValueFormulasManager.recalculateAll();

		// The full control-formula pass runs with the manager disabled, then the enabled state set
		// above is restored so later user edits trigger recalculation.
		boolean sourceEnableState = formulasManager.isEnabled();
		formulasManager.setEnabled(false);
		formulasManager.recalculateAll();
		formulasManager.setEnabled(sourceEnableState);
	}

	private void refreshRefreshableView(String controlId, Refreshable view){
		Control control = NorranexApplication.getConfig().getControlById(controlId);
		// For server-filtered controls, filter replacement values come from the current form value
		// first. Calculated datasource fields are refreshed with the manager's key, other views
		// without it.
		if (control instanceof ServerFilteredControl) {
			formulasManager.setFormValue(formValue);
			formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);

			if (view instanceof DSCalculatedFieldView) {
				((DSCalculatedFieldView) view).refresh(formulasManager.getKey());
			} else {
				view.refresh();
			}

		} else {
			view.refresh();
		}
	}

	@Override
	public void setState(CellViewState state, boolean isChecked,
						 CellViewAdapter.EditPermissions editPermissions) {

		this.state = state;

		// No state, or NONE, hides the whole overlay, including the checkbox and the edit and
		// delete buttons.
		if (state == null || state.equals(CellViewState.NONE)) {
			overlay.setVisibility(View.GONE);

		} else {
			CheckBox checkbox = (CheckBox) overlay
					.findViewById(com.solrafen.draw.R.id.checkbox);
			if (state.isShowSelectionControl()) {
				checkbox.setChecked(isChecked);
				checkbox.setVisibility(View.VISIBLE);
			} else {
				checkbox.setVisibility(View.GONE);
			}

			overlay.setHighlight(state.isShowOverlay());

			View editButton = overlay.findViewById(R.id.edit_button);
			// The edit button shows only when the item's permissions and the state both allow it.
			// Its listener is reattached on every call.
			if (editPermissions.isAllowItemEdit(this.item)
					&& state.isShowEditControl()) {
				editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onEditClick(CustomCellViewHolder.this);
						}

					}
				});
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.GONE);
			}

			View deleteButton = overlay.findViewById(R.id.delete_button);
			if (editPermissions.isAllowItemDelete(this.item) && state.isShowDeleteControl()) {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onDeleteClick(CustomCellViewHolder.this);
						}
					}
				});
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}
			overlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onSButtonClick(SView view) {
		try {
			// Reattaches the bound item before passing the form value on. Failures are logged and
			// ignored, the listener still gets the click, and the click is always reported as
			// handled.
			formValue.setDatasourceItem(item);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		if (listener != null) {
			listener.onSButtonClicked(this, formValue, view);
		}
		return true;
	}

	/**
	 * Holds the view holder weakly, so a view keeping this listener does not keep the holder
	 * alive. Each change stores the view's value in the holder's form value and tells the formula
	 * manager, so dependent formulas run.
	 */
	private static class CellViewSViewListener implements SViewListener {

		private WeakReference<CustomCellViewHolder> viewHolderWeakReference;

		public CellViewSViewListener(CustomCellViewHolder viewHolder) {
			viewHolderWeakReference = new WeakReference<CustomCellViewHolder>(viewHolder);
		}

		@Override
		public void onValueChanged(SView view) {
			if (viewHolderWeakReference.get() != null) {
				CustomCellViewHolder viewHolder = viewHolderWeakReference.get();
				SFormValue cellViewFormValue = viewHolder.formValue;
				cellViewFormValue.addControlValue(view.getValue());
				viewHolder.formulasManager.onValueUpdated(view.getValue());
			}
		}

		@Override
		public boolean wantReceive() {
			return true;
		}
	}
}
