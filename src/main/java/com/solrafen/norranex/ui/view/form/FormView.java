/*
 * Hosts one configured form as a paged Android view. It keeps a value model (SFormValue) with one
 * value per control on the form's pages, builds the page views through FormPageAdapter and a
 * single-page or multi-page pager, and keeps values, visible views and formula results in step.
 * Edits come in from child views through onValueChanged, are stored in formValue and passed to
 * ControlValueFormulasManager, whose callbacks write the results back into values and views. Work
 * that needs finished pages waits in afterPageCreatedTasks until onPageCreated. setValue must run
 * before most other calls, because init creates the pager adapter, formula managers, radio manager
 * and requestor.
 */
package com.solrafen.norranex.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.norranex.library.pdf.PdfOverlayBinder;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.application.location.LocationStrategy;
import com.solrafen.norranex.asynctask.FormFillingPercent;
import com.solrafen.norranex.common.UserActivitySender;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AbstractItemsSetInput;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedList;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DrawingButton;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfForm;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.SaveFormValueRecord;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.interfaces.ActivityLifecycleListener;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.OAuthHelper;
import com.solrafen.norranex.payments.util.CreditCardValidator;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.submit.Submitter;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.fragments.AppMenuProvider;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.norranex.ui.validation.FormValidator;
import com.solrafen.norranex.ui.validation.ValidationResult;
import com.solrafen.norranex.ui.view.BackButtonListener;
import com.solrafen.norranex.ui.view.CanSaveState;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.DSCalculatedFieldView;
import com.solrafen.norranex.ui.view.DefaultValueFormulasManager;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.FormulasManagerBase;
import com.solrafen.norranex.ui.view.FullScreenProgressDialog;
import com.solrafen.norranex.ui.view.IViewPager;
import com.solrafen.norranex.ui.view.MultiplePageViewPager;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.RadioInputManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SCanBeCleared;
import com.solrafen.norranex.ui.view.SCustomButtonView;
import com.solrafen.norranex.ui.view.SDataUploadInputView;
import com.solrafen.norranex.ui.view.SDrawView;
import com.solrafen.norranex.ui.view.SMultiChoiceView;
import com.solrafen.norranex.ui.view.SRadioInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.SinglePageViewPager;
import com.solrafen.norranex.ui.view.StateBundle;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.norranex.ui.view.pdf.FormMode;
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormView;
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormViewKt;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.utils.LazyViewsProcessor;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.utils.filter.QueryUtils;
import com.solrafen.norranex.utils.view.TableUtils;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SDataUploadValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SRadioInputValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import rx.Observer;
import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Implements the pager, formula-manager, child-view, lifecycle and state interfaces, so one
 * instance is the listener for all of them. Because it is also an SView, a FormView can sit as a
 * nested form on a page of another FormView. Most calls on a nested form come from its parent.
 */
public class FormView extends FrameLayout implements ViewPager.OnPageChangeListener, DataSourceInvalidateListener,
		ActivityLifecycleListener, HasSerializableState,

		InvalidateListener, Refreshable, SViewListener, ViewLifecycleListener, FormPageAdapter.Listener, UserInputListener, BackButtonListener,
		CanSaveState,

		ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
		ControlValueFormulasManager.OnEnableRecalculatedListener,
		ControlValueFormulasManager.OnItemListValueRecalculatedListener,
		ControlValueFormulasManager.OnShowRecalculatedListener,
		ControlValueFormulasManager.OnValueRecalculatedListener,

		SButtonListener, SCanBeChanged,
		SView<SFormValue>, WaitActivityResult,
		SBaseListView.AdvancedListListener {

	private static final String TAG = FormView.class.getSimpleName();

	/**
	 * Starts empty. createView sets it, and setValue replaces it with the control id of the value
	 * it is given.
	 */
	private String controlId = "";
	private Control control;
	private List<NorranexPage> pages;
	/**
	 * Null until setValue. It holds every control value of the form, and views, formula managers
	 * and the radio manager all read and write it by control id.
	 */
	private SFormValue formValue = null;

	private RadioInputManager radioInputManager;
	private ControlValueFormulasManager formulasManager;
	private DefaultValueFormulasManager defaultValueFormulasManager;
	/**
	 * Set from UniversalForm.isPercent in init. Together with needRecalculate, it decides whether
	 * recalculateFilledPercentage starts a task.
	 */
	private boolean showFormFillingPercent = false;
	private TextView fillingPercentView;

	private SViewFactory sViewFactory;
	private IViewPager viewPager;
	private FormPageAdapter pagerAdapter;
	/**
	 * Set by onUserInput. Cleared after clear, reset and a finished submit. prepareFormsToSave
	 * uses it to decide whether there is anything to save.
	 */
	private boolean hasUserInput = false;
	/**
	 * Returned by wantReceive. It is turned off while this class pushes values or states into
	 * views itself, during page creation, clear and reset, and turned back on afterwards.
	 */
	private boolean needRecalculate = false;

	/**
	 * Numeric mode of this view, set by setType or loadState. Save and submit decisions compare it
	 * with 1 and 2, and it is passed on to AutoFiller and Submitter.
	 */
	private int type;

	/**
	 * Deferred work that needs created pages. onPageCreated runs the tasks in the order they were
	 * added and removes each one after it runs, so each task runs once.
	 */
	private List<Runnable> afterPageCreatedTasks = new ArrayList<Runnable>();
	/**
	 * False from init until the first onPageCreated. It decides whether activity results and
	 * resume handling run at once or are queued.
	 */
	private boolean pageCreated;

	private OnChangeTitleListener changeTitleListener = null;

	/**
	 * Datasource item used to fill control values. reset replaces it only when
	 * loadDataSourceChanges finds a different or newer item.
	 */
	private DatasourceItem itemForAutoFill = null;

	/**
	 * Clones taken by saveInitialState. reset restores them only when the user starts the reset.
	 */
	private List<SValue> initialValues;
	/**
	 * Built in init by collectRecalculateOnSubmitControls, so recalculateOnSubmit may run only
	 * after init.
	 */
	private List<String> recalculateOnSubmitControlIds;
	/**
	 * Ids of controls that only select or calculate buttons refresh. They are left out of
	 * automatic refreshes and of recalculation after value updates.
	 */
	private List<String> manualRefreshedControlIds = new ArrayList<>();
	/**
	 * Parent to which invalidations are forwarded. When it is null, this form refreshes its own
	 * views instead.
	 */
	private InvalidateListener invalidateListener;
	/**
	 * True between the Submitter's start and finish callbacks. While it is set, another submit
	 * attempt returns without doing anything.
	 */
	private boolean formSubmissionInProgress;
	/**
	 * May be null. Read by saveFormView, getState, onPageCreated and performBehaviour.
	 */
	private FormBehaviourConfig behaviourConfig;
	private String parentControlId;
	private NewNorranexRequestor requestor;
	/**
	 * Guards destroy so it runs once. After a submit, follow-up actions are skipped once this is
	 * set.
	 */
	private boolean isDestroyed = false;
	private NorranexFrame frame;
	private NeedLoginListener needLoginListener;
	private UserInputListener userInputListener;
	private AppMenuProvider appMenuProvider;

	public FormView(final Context context) {
		super(context);
	}

	/**
	 * Sets only the control, id and frame. formValue stays null until setValue is called, which
	 * also builds the pages.
	 */
	public static FormView createView(final Context context, final Control control) {
		FormView view = new FormView(context);
		view.control = control;
		view.controlId = control.getControlId();
		view.frame = control.getFrame();
		return view;
	}

	/**
	 * Loads the saved record for this form's real control (the wrapped control when this one is a
	 * container) into formValue, then re-derives the radio groups. After that, each nested
	 * UniversalForm value whose actions list is non-null and empty gets its own saved record
	 * loaded into it. radioInputManager must already exist, so init has to have run.
	 */
	public void loadFormDataFromDatabase() {
		Control controlToLoad;
		if (control.isControlContainer()) {
			controlToLoad = control.getWrappedControl();
		} else {
			controlToLoad = control;
		}
		loadFormDataFromDatabase(controlToLoad, formValue);
		radioInputManager.updateValues();
		for (SValue value : formValue.getValues()) {
			Control control = NorranexApplication.getConfig().getControlById(value.getControlId());
			if (value instanceof SFormValue
					&& control instanceof UniversalForm
					&& ((UniversalForm) control).getActions() != null
					&& ((UniversalForm) control).getActions().isEmpty()) {
				loadFormDataFromDatabase(control, (SFormValue) value);
			}
		}
	}

	/**
	 * Applies a default-formula result only while the stored value is still a default, meaning
	 * isDefault is null or true. A value that has been marked non-default, for example by
	 * createEmptyValues, keeps its text.
	 */
	@Override
	public void defaultValueRecalculated(final String controlId, final SValue value) {
		SValue updatedValue = formValue.getValueByControlId(controlId);
		if (updatedValue.isDefault() == null || updatedValue.isDefault()) {
			updatedValue.setDefault(true);
			valueRecalculated(controlId, value);
		}
	}

	/**
	 * Copies the recalculated text into the stored value, then pushes it to the first visible view
	 * with the same control id. Refreshable views reload themselves. A DS calculated field of type
	 * "datasourceitem" gets the raw recalculated value. Any other view gets the stored value.
	 */
	@Override
	public void valueRecalculated(final String updatedControlId, final SValue value) {
		Log.d(TAG, "value recalculated " + updatedControlId + "   " + value);
		SValue updatedValue = formValue.getValueByControlId(updatedControlId);
		if (updatedValue != null) {
			// StringUtils.isEmpty counts both null and "" as empty, so the empty flag always
			// follows the new text.
			updatedValue.setEmpty(
					StringUtils.isEmpty(value.getTextValue())
			);
			updatedValue.setTextValue(value.getTextValue());
		}
		if (pagerAdapter != null) {
			List<SView> visibleViews = pagerAdapter.getVisibleViews();
			boolean updatedFieldIsVisible = false;
			for (SView visibleView : visibleViews) {
				String viewControlId = visibleView.getControlId();
				if (viewControlId.equals(updatedControlId)) {
					Control updatedControl = NorranexApplication.getConfig().getControlById(updatedControlId);
					// DSCalculatedFieldView is excluded here, so DS calculated fields never reach
					// forceRefreshView through this branch. They take a value in one of the
					// branches below.
					if (visibleView instanceof Refreshable && !(visibleView instanceof DSCalculatedFieldView)) {
						forceRefreshView(visibleView);
					} else if (updatedControl instanceof DSCalculatedField
							&& ((DSCalculatedField) updatedControl).getDsFieldType().equals("datasourceitem")) {
						visibleView.setValue(value);
					} else {
						visibleView.setValue(updatedValue);
					}
					// The loop ends at the first matching view. The flag becomes true only if
					// recalculation was switched on at that moment.
					updatedFieldIsVisible = wantReceive();
					break;
				}
			}
			// Covers two cases: no visible view matched, or one matched while needRecalculate was
			// false. The stored value is then added again and fed back to formulasManager, so
			// fields that depend on it are recalculated.
			if (!updatedFieldIsVisible && updatedValue != null) {
				formValue.addControlValue(updatedValue);
				formulasManager.onValueUpdated(updatedValue);
			}
		}
	}

	/**
	 * For each INVISIBLE table-selection control that has a value, builds a query from the formula
	 * manager's key. If the server filter is ready for that key, the formatted where clause is
	 * stored in the value; if not, the stored clause is set to null. updateValue calls this first,
	 * so submit and save always see the current filter.
	 */
	private void updateInvisibleTableSelectionWhereClouse() {
		for (Control updatedControl : getAllControls()) {
			if (updatedControl instanceof TableSelectionControl) {
				TableSelectionControl tableSelectionControl = (TableSelectionControl) updatedControl;
				if (tableSelectionControl.getControlType() == ControlType.INVISIBLE) {
					SValue value = formValue.getValueByControlId(updatedControl.getControlId());
					if (value != null) {
						String key = formulasManager.getKey();
						SelectDataQuery query = QueryUtils.createQueryForControl(tableSelectionControl, key);

						try {
							// Assumes every table-selection value is an STableSelectionValue. A
							// JSONException while formatting is logged and leaves the stored
							// clause as it was.
							STableSelectionValue tableSelectionValue = (STableSelectionValue) value;
							if (tableSelectionControl.getServerSearchOptions().isFilterReady(key)) {
								String whereClouse = query.formatWhereClauses().toString();
								tableSelectionValue.setWhereClouse(whereClouse);
							} else {
								tableSelectionValue.setWhereClouse(null);
							}
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Recalculation is switched off while the view's enabled state is set, so any change
	 * notification from setViewEnabled does not start another formula pass. The stored enabled
	 * flag is isEnabled AND the view being visible; if no view matches, visibility counts as true.
	 * Example: isEnabled true on a hidden view stores false.
	 */
	@Override
	public void enableRecalculated(final String controlId, final boolean isEnabled) {
		SValue changedValue = formValue.getValueByControlId(controlId);
		if (changedValue != null) {
			boolean viewIsVisible = true;
			for (SView view : pagerAdapter.getVisibleViews()) {
				if (controlId.equals(view.getControlId())) {
					setNeedRecalculate(false);
					view.setViewEnabled(isEnabled);
					viewIsVisible = view.isVisible();
					setNeedRecalculate(true);
					break;
				}
			}
			changedValue.setEnabled(isEnabled && viewIsVisible);
		} else {
			for (SView view : pagerAdapter.getVisibleViews()) {
				if (controlId.equals(view.getControlId())) {
					view.setViewEnabled(isEnabled);
					break;
				}
			}
		}
	}

	private void setNeedRecalculate(boolean needRecalculate) {
		this.needRecalculate = needRecalculate;
	}

	/**
	 * Shows or hides the first matching visible view. For FormInput controls, the stored value is
	 * enabled only if the view is visible and the view is still enabled. Example: visible true on
	 * a disabled view stores false. If no view matches, the view counts as enabled.
	 */
	@Override
	public void showRecalculated(final String controlId, final boolean visible) {
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		SView controlView = null;

		for (SView view : visibleViews) {
			if (controlId.equals(view.getControlId())) {
				view.setVisible(visible);
				controlView = view;
				break;
			}
		}

		boolean enabled = controlView != null && !controlView.isViewEnabled() ? false : true;

		Control recalculatedControl = NorranexApplication.getConfig().getControlById(controlId);
		if (recalculatedControl instanceof FormInput) {
			SValue value = formValue.getValueByControlId(controlId);
			if (value != null) {
				value.setEnabled(visible && enabled);
			}
		}
		// Radio buttons share a group, so the whole group is recomputed across the visible views.
		if (recalculatedControl instanceof RadioInput) {
			radioInputManager.showRecalculated(((RadioInput) recalculatedControl).getGroupId(), visibleViews);
		}

		// Visibility changes alter the page's layout, so the current page is laid out again.
		refreshFormLayout();
	}

	/**
	 * Only file-upload views with a non-empty value take part. The formula is mapped to a field id
	 * of the FileUploadInput, and the recalculated text is stored under that field in the upload
	 * value.
	 */
	@Override
	public void itemListValueRecalculated(final String updatedControlId, String formula, final SValue value) {
		SValue updatedValue = formValue.getValueByControlId(updatedControlId);
		if (updatedValue != null && !updatedValue.isEmpty()) {
			for (SView visibleView : pagerAdapter.getVisibleViews()) {
				if (updatedControlId.equals(visibleView.getControlId()) && visibleView instanceof SDataUploadInputView) {
					FileUploadInput fileUploadInput = (FileUploadInput) NorranexApplication.getConfig().getControlById(updatedControlId);
					String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
					SDataUploadValue dataUploadValue = (SDataUploadValue) updatedValue;
					dataUploadValue.setFormulasFields(fieldId, value.getTextValue());
				}
			}
		}
	}

	/**
	 * Works only on the current page and expects a FormLayout there. Any exception, including a
	 * null page or a page of another type, is logged and ignored.
	 */
	private void refreshFormLayout() {
		int item = viewPager.getCurrentPage();
		try {
			FormLayout childView = (FormLayout) viewPager.getPageView(item);
			childView.refreshFormLayout();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Before the first page exists the views cannot take results, so the results are wrapped in an
	 * ActivityResultsTask and applied from onPageCreated.
	 */
	public void sendActivityResults(Collection<SBundle> values) {
		if (pageCreated) {
			applyActivityResults(values);
		} else {
			Runnable runnable = new ActivityResultsTask(values);
			afterPageCreatedTasks.add(runnable);
		}
	}

	/**
	 * Refreshes every visible Refreshable view except the manually refreshed controls.
	 */
	public void refreshViews() {
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		for (SView view : visibleViews) {
			if (view instanceof Refreshable && !manualRefreshedControlIds.contains(view.getControlId())) {
				refreshView(view);
			}
		}
	}

	/**
	 * Forces a refresh of the listed visible views, including manually refreshed ones. A null or
	 * empty list does nothing. RefreshViewsTask calls it with manualRefreshedControlIds.
	 */
	public void refreshViews(List<String> viewsIdList) {
		if (viewsIdList == null || viewsIdList.isEmpty()) {
			return;
		}
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		for (SView view : visibleViews) {
			if (viewsIdList.contains(view.getControlId())) {
				forceRefreshView(view);
			}
		}
	}

	/**
	 * Nested forms are reset without restoring their initial values. DS calculated fields use
	 * their own refresh. Every other view goes through refreshView.
	 */
	private void forceRefreshView(SView view) {
		if (view instanceof FormView) {
			((FormView) view).reset(false);
		} else {
			if (view instanceof DSCalculatedFieldView) {
				((DSCalculatedFieldView) view).refresh();
			} else {
				refreshView(view);
			}
		}
	}

	/**
	 * A DSCalculatedFieldView or a view that is not Refreshable is only logged; only other
	 * Refreshable views are refreshed.
	 */
	private void refreshView(SView view) {
		if (view instanceof Refreshable && !(view instanceof DSCalculatedFieldView)) {
			((Refreshable) view).refresh();
		} else {
			Log.e(TAG, "View with Id = " + view.getControlId() + "want to be Refreshable");
		}
	}

	/**
	 * First recalculates the fields marked recalculate-on-submit, then flushes lazy views, then
	 * acts by control kind. A table input is validated, saves its input history and closes with
	 * result true. A table selection closes. Type 1, advanced and list controls are submitted. A
	 * PDF form control deletes its saved draft and closes. Any other control does nothing.
	 */
	public void formSave() {
		final Executor goBackExecuter = new Executor() {
			@Override
			public void execute() {
				updateValue(new Runnable() {
					@Override
					public void run() {
						Control control = getControl();
						if (control instanceof AbstractTableInput) {
							ValidationResult validationResult = formValidate();
							// Throughout this file, status 0 is treated as passing validation.
							if (validationResult.getStatus() == 0) {
								saveInputHistory();
								goBack(true);
							} else {
								showValidationError(validationResult);
							}
						} else if (TableSelectionControl.isTableSelectionControl(control)) {
							goBack(true);
						} else if (getType() == 1
								|| getControl() instanceof AdvancedControl
								|| getControl() instanceof AbstractListInput) {
							formSubmit();
						} else if (PdfFormControl.isPdfFormControl(control)) {
							resetSavedData();
							goBack(true);
						}
					}
				});
			}
		};
		recalculateOnSubmit(new Runnable() {
			@Override
			public void run() {
				goBackExecuter.execute();
			}
		});
	}

	/**
	 * Hides the keyboard and clears server filter values. A payment control drops its stored
	 * cards. A drawing view may take the back press itself. Otherwise lazy views are flushed, and
	 * FormManager pops the form with formValue and the result.
	 */
	public void goBack(final boolean result) {
		keyboardHide();
		clearFilters();
		Control control = getControl();
		if (control instanceof PaymentControl) {
			// after go back remove every stored credit card from this payment control
			((PaymentControl) control).clearUserCards();
		}
		// When the drawing view handles back itself, the form stays open and nothing is flushed.
		if (processBackForDrawButton(control)) {
			return;
		}
		updateValue(new Runnable() {
			@Override
			public void run() {
				NorranexApplication.getFormManager().popForm(formValue, result);
			}
		});
	}

	/**
	 * Applies only to a container control that wraps a DrawingButton. It expects the first visible
	 * view to be the SDrawView.
	 */
	private boolean processBackForDrawButton(Control control) {
		if (!control.isControlContainer()) {
			return false;
		}
		if (control.getWrappedControl() instanceof DrawingButton) {
			SDrawView drawView = (SDrawView) pagerAdapter.getVisibleViews().get(0);
			if (drawView.onBackButtonPressed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onBackButtonPressed() {
		return dispatchBackEventToChildren();
	}

	/**
	 * Offers the back press, in order, to the BackButtonListener views on the current page. It
	 * stops at the first view that returns true and returns false when none does.
	 */
	private boolean dispatchBackEventToChildren() {
		boolean isProcessed = false;
		for (SView view : pagerAdapter.getViewsOnPage(viewPager.getCurrentPage())) {
			if (view instanceof BackButtonListener) {
				isProcessed = ((BackButtonListener) view).onBackButtonPressed();
				if (isProcessed) {
					break;
				}
			}
		}
		return isProcessed;
	}

	/**
	 * Clears the filter values kept on the ServerFilteredControl config objects.
	 * clearServerFilteredControls clears their views, and clear and reset call both.
	 */
	private void clearFilters() {
		for (Control button : getAllControls()) {
			if (button instanceof ServerFilteredControl) {
				((ServerFilteredControl) button).clearFilterValues();
			}
		}
	}

	/**
	 * Only views that are visible and implement SCanBeCleared are cleared. Filtered controls
	 * without such a view are skipped.
	 */
	private void clearServerFilteredControls() {
		FluentIterable<ServerFilteredControl> serverFilteredControls = FluentIterable.from(getAllControls()).filter(ServerFilteredControl.class);
		for (ServerFilteredControl control : serverFilteredControls) {
			SView sView = findViewByControlId(((Control) control).getControlId());
			if (sView != null && sView instanceof SCanBeCleared) {
				SCanBeCleared clearable = (SCanBeCleared) sView;
				clearable.clear();
			}
		}
	}

	/**
	 * The executer is the follow-up action. When there is nothing to save it runs at once. With
	 * hasForcedSaving the user is asked first. Otherwise the forms are saved without asking.
	 */
	public void saveFormData(final Executor executer, final boolean hasForcedSaving) {
		final List<FormView> formsToSave = prepareFormsToSave();

		if (formsToSave.isEmpty()) {
			executer.execute();
		} else {
			if (hasForcedSaving) {
				showSaveDialog(executer, formsToSave);
			} else {
				saveFormView(executer, formsToSave);
			}
		}
	}

	/**
	 * The current form is saved when it has user input, is a UniversalForm, and either its type is
	 * not 2 or it is a PdfFormControl. Nested forms with input whose actions list is non-empty are
	 * added too, and the current form goes first.
	 */
	private List<FormView> prepareFormsToSave() {
		Control realFormControl;
		if (control.isControlContainer()) {
			realFormControl = control.getWrappedControl();
		} else {
			realFormControl = control;
		}
		boolean needSaveCurrentForm = hasUserInput()
				&& realFormControl instanceof UniversalForm
				&& (getType() != 2 || (realFormControl instanceof PdfFormControl));

		List<FormView> formsToSave = new ArrayList<>();
		for (SView view : pagerAdapter.getVisibleViews()) {
			if (view instanceof PdfViewer) {
				final SPdfFormValue pdfFormValue = ((PdfViewer) view).getValue();
				// With user input, a visible PdfViewer marks the current form for saving even when
				// the test above failed, for example at type 2. The PDF value is copied into
				// formValue in either case.
				if (hasUserInput()) {
					needSaveCurrentForm = true;
				}
				formValue.addControlValue(pdfFormValue);
			}
			if (view instanceof FormView
					&& ((FormView) view).hasUserInput()) {
				UniversalForm formViewControl = (UniversalForm) NorranexApplication.getConfig().getControlById(view.getControlId());
				if (formViewControl.getActions() == null || formViewControl.getActions().isEmpty()) {
					continue;
				}
				formsToSave.add((FormView) view);
			}
		}

		if (needSaveCurrentForm) {
			// Inserted at index 0, so the parent form is stored before its nested forms.
			formsToSave.add(0, this);
		}
		return formsToSave;
	}

	/**
	 * Cannot be dismissed from outside the buttons. No runs the executer without saving. Yes saves
	 * and then continues. Cancel only closes the dialog, so neither saving nor the follow-up
	 * action happens.
	 */
	private void showSaveDialog(final Executor executer, final List<FormView> formsToSave) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?"))
				.setCancelable(false)
				.setNegativeButton(Utils.getLocalString("noButton", "No"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();

								executer.execute();
							}
						}
				)

				.setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialogI, final int id) {
								dialogI.cancel();

								saveFormView(executer, formsToSave);
							}
						}
				)

				.setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialogI, final int i) {
								dialogI.cancel();
							}
						}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores each form in list order. When behaviourConfig.needSaveByBack is set, formSave runs
	 * instead of the executer, and the executer is never called.
	 */
	private void saveFormView(final Executor executer, final List<FormView> formsToSave) {
		for (FormView formView : formsToSave) {
			formView.storeFormDataToDatabase();
		}
		if (!behaviourConfig.needSaveByBack) {
			executer.execute();
		} else {
			formSave();
		}
	}

	private boolean hasUserInput() {
		return hasUserInput;
	}

	/**
	 * Deletes the saved draft keyed by the real form id and the datasource key. SQL errors are
	 * logged, and the helper is closed in every case.
	 */
	public void resetSavedData() {
		SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());

		try {
			Control control = NorranexApplication.getConfig().getControlById(formValue.getControlId());
			if (control.isControlContainer()) {
				control = control.getWrappedControl();
			}

			String formId = control.getControlId();
			String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
			SaveFormValueRecord record = helper.selectOne(formId, datasourceItemPrimaryKey);
			helper.delete(record);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		} finally {
			helper.close();
		}
	}

	/**
	 * The record is keyed by the wrapped control's id when the control is a container, plus the
	 * datasource key. A value whose control lookup throws is logged and left out, and the
	 * remaining values are still saved.
	 */
	public void storeFormDataToDatabase() {
		SaveFormValueRecord record = new SaveFormValueRecord();

		Control control = NorranexApplication.getConfig().getControlById(formValue.getControlId());
		Control controlToSave;
		if (control.isControlContainer()) {
			controlToSave = control.getWrappedControl();
		} else {
			controlToSave = control;
		}

		// copy of SFormValue only with FormInput and PdfFormControl values
		SFormValue saveFormValue = new SFormValue(controlToSave.getControlId());
		for (SValue value : formValue.getValues()) {
			try {
				Control button = NorranexApplication.getConfig().getControlById(value.getControlId());
				if (button instanceof FormInput
						|| button instanceof PdfFormControl) {
					saveFormValue.addControlValue(value);
				}
			} catch (Exception e) {
				Log.e(TAG, "Save form value", e);
			}
		}

		String formId = saveFormValue.getControlId();
		final String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);

		record.setFormId(formId);
		record.setDataSourceItemPrimaryKey(datasourceItemPrimaryKey);
		record.setFormValue(saveFormValue);

		SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());

		try {
			helper.save(record);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		} finally {
			helper.close();
		}
	}

	public Control getControl() {
		return control;
	}

	/**
	 * The actions come from SubmitUtils for this control.
	 */
	public void formSubmit() {
		List<FormAction> formAction = SubmitUtils.getFormAction(getControl());
		formSubmit(formAction);
	}

	/**
	 * Runs a chain: hide the keyboard, recalculate on submit, flush lazy views, stop if a
	 * submission is running, enforce registration, validate, handle offline login, check OAuth,
	 * then call startSubmit. A validation failure shows the error and stops the chain.
	 */
	public void formSubmit(final List<FormAction> formAction) {
		keyboardHide();
		Runnable submitForm = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Recalculate on submit finished");
				updateValue(new Runnable() {
					@Override
					public void run() {
						if (formSubmissionInProgress) {
							return;
						}

						PurchaseConfig purchaseConfig = NorranexApplication.getConfig().getPurchaseConfig();
						// Applies when registration is enforced and a subscription is purchased.
						// If no user is logged in, needLoginListener is asked to log in and the
						// submit stops. Login controls skip this check.
						if (!(getControl() instanceof LoginControl) && (purchaseConfig != null && purchaseConfig.isEnforceRegistration() && PurchaseHelper.isSubscriptionPurchased())) {
							UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
							if (userInfo.equals(UserLoginInfo.EMPTY_USER)) {
								if (needLoginListener != null) {
									needLoginListener.needLogin();
								}
								return;
							}
						}

						ValidationResult validationResult = formValidate();
						if (validationResult.getStatus() == 0) {
							// Offline, a form with a login or sign-up action shows a no-connection
							// dialog and is not submitted.
							if (isLoginOrSignUpAction(getControl())) {
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
								builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection")).setCancelable(false)
										.setPositiveButton(Utils.getLocalString("okButton"),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
								android.app.AlertDialog alert = builder.create();
								alert.show();
							} else {
								final int datasourceId = OAuthHelper.getOAuthDatasourceId(control);
								// A datasource that needs OAuth registration is verified online
								// first. The answer "True" submits at once; any other answer
								// starts the OAuth flow, which submits on success. Offline or on
								// error, only a toast is shown.
								if (OAuthHelper.needRegistrationOAuth(datasourceId)) {
									if (Utils.isConnected()) {
										// Casts the context to Activity, so the view must live in
										// one.
										final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) getContext());

										requestor.verifyOAuth(datasourceId, new AsyncHandler<String>() {

											@Override
											public void onSuccess(final String result) {
												progressDialog.dismiss();
												if (result.equals("True")) {
													startSubmit(formAction);
												} else {
													startOAuth(datasourceId, formAction);
												}
											}

											@Override
											public void onError(final Exception e) {
												progressDialog.dismiss();
												Toast
														.makeText(getContext(),
																Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"),
																Toast.LENGTH_SHORT).show();
											}
										});
									} else {
										Toast.makeText(getContext(), Utils.getLocalString("noInternetConnection", "No internet connection"),
												Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									startSubmit(formAction);
								}
							}
						} else {
							showValidationError(validationResult);
						}
					}
				});
			}
		};
		recalculateOnSubmit(submitForm);
	}

	/**
	 * Runs the callback when calculationFinished is reported. With nothing to recalculate, it runs
	 * the callback straight away. A null callback is allowed.
	 */
	private void recalculateOnSubmit(final Runnable afterRecalculate) {
		if (!recalculateOnSubmitControlIds.isEmpty()) {
			Log.v(TAG, "Recalculate on submit started");
			formulasManager.recalculateControls(recalculateOnSubmitControlIds, new FormulasManagerBase.CalculationListener() {
				@Override
				public void calculationFinished(final FormulasManagerBase.Calculation calculation, final SValue value) {
					if (afterRecalculate != null) {
						afterRecalculate.run();
					}
				}
			});
		} else {
			Log.v(TAG, "Recalculate on submit not started. Nothing to recalculate");
			if (afterRecalculate != null) {
				afterRecalculate.run();
			}
		}
	}

	/**
	 * Submits only while the free-submission limit allows. Otherwise it posts the subscription
	 * event. The Submitter's listener keeps formSubmissionInProgress current. After submit,
	 * follow-up actions run only while this view is not destroyed.
	 */
	private void startSubmit(final List<FormAction> formAction) {
		if (!checkFreeFormSubmissionLimit(getControl(), formAction)) {
			showSubscriptionDialog();
			return;
		}
		Submitter submitter = new Submitter(getContext(), getControl(), formValue, getType(), formAction);
		submitter.setSubmissionListener(new Submitter.SubmissionListener() {
			@Override
			public void onSubmissionStarted() {
				formSubmissionInProgress = true;
			}

			@Override
			public void onSubmissionFinished() {
				formSubmissionInProgress = false;
			}

			@Override
			public void doAfterSubmit() {
				if (!isDestroyed()) {
					doAfterFormSubmit();
				}
			}
		});
		submitter.submit();
	}

	/**
	 * On success the given actions are submitted. On error the exception message is shown as a
	 * toast.
	 */
	private void startOAuth(final int datasourceId, final List<FormAction> actions) {
		OAuthHelper.startOAuth(requestor, datasourceId, null, getContext(), new AsyncHandler<String>() {
			@Override
			public void onSuccess(final String result) {
				startSubmit(actions);
			}

			@Override
			public void onError(final Exception e) {
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Switches recalculation off, writes empty values for every radio input and form input, clears
	 * filters and table-selection tables, then pushes values into the visible views. Nested forms
	 * are cleared the same way. Finally listeners are attached again, everything is recalculated,
	 * and hasUserInput is cleared.
	 */
	public void formClear(final boolean initiatedByUser) {
		setNeedRecalculate(false);
		Log.d(TAG, "Clear form");
		keyboardHide();
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		List<Control> updateValues = radioInputManager.getAllRadioInputs(pages);
		List<FormInput> allFormInputs = getAllFormInputs();
		updateValues.addAll(allFormInputs);
		// The new values are marked empty and non-default, so later default-formula results are
		// not applied to them through defaultValueRecalculated.
		createEmptyValues(updateValues);

		clearFilters();
		clearServerFilteredControls();
		for (NorranexPage page : pages) {
			for (final Control button : page.getControls()) {
				if (TableSelectionControl.isTableSelectionControl(button)) {
					final SValue sValue = formValue.getValueByControlId(button.getControlId());
					// Only table-selection controls whose value is an STableInputValue are cleared
					// here.
					if (sValue instanceof STableInputValue) {
						((STableInputValue) sValue).clear();
					}
				}
			}
		}

		for (SView visibleView : visibleViews) {
			if (visibleView instanceof PdfViewer) {
				PdfViewer pdfFormView = (PdfViewer) visibleView;
				pdfFormView.clear(initiatedByUser);
			} else {
				String controlId = visibleView.getControlId();
				SValue newValue = formValue.getValueByControlId(controlId);
				if (newValue != null) {
					// The stored enabled flag follows the view: it is true only for a view that is
					// both enabled and visible.
					newValue.setEnabled(visibleView.isViewEnabled() && visibleView.isVisible());
					visibleView.setValue(newValue);
				}
				if (visibleView instanceof Refreshable) {
					if (visibleView instanceof FormView) {
						FormView formView = (FormView) visibleView;
						formView.formClear(initiatedByUser);
					} else if (!manualRefreshedControlIds.contains(visibleView.getControlId())) {
						refreshView(visibleView);
					}
				}
			}
		}

		// Listeners are set again before recalculateAll, so its results reach this view.
		formulasManager.setListeners(this, this, this, this, this);
		formulasManager.recalculateAll();
		setNeedRecalculate(true);

		refreshFormLayout();
		recalculateFilledPercentage();
		loadInputHistory();
		hasUserInput = false;
	}

	/**
	 * Switches recalculation off while the adapter builds a page; onPageCreated switches it back
	 * on.
	 */
	@Override
	public void onPageCreationStarted(FormPageAdapter pageAdapter, int position) {
		setNeedRecalculate(false);
	}

	/**
	 * Runs after the adapter builds a page. It wires the new views to this form, runs the deferred
	 * tasks, recalculates formulas, sets up nested forms, and only then marks pages as created and
	 * switches recalculation back on.
	 */
	@Override
	public void onPageCreated(final FormPageAdapter pageAdapter, final int position, final View pageView) {
		keyboardHide();
		refreshViews();

		final List<SView> allVisibleViews = pageAdapter.getVisibleViews();
		final List<SView> createdViews = pageAdapter.getViewsOnPage(position);
		// Every new view reports to this form. Nested UniversalForm views get this form's
		// behaviour config, which they use in performBehaviour below.
		for (SView view : createdViews) {
			view.setSViewListener(this);
			if (view instanceof SBaseListView) {
				((SBaseListView) view).setListener(this);
			}
			if (view instanceof FormView) {
				if (((FormView) view).getControl() instanceof UniversalForm) {
					((FormView) view).setBehaviourConfig(getBehaviourConfig());
				}
			}
			if (view instanceof SCanBeChanged) {
				((SCanBeChanged) view).setUserInputListener(this);
			}
		}
		radioInputManager.updateGroupsValue();

		Log.d(TAG, "requestLayout before afterPageCreatedTasks ");
		refreshFormLayout();

		// Tasks run after the views are wired and laid out. The iterator removes each task after
		// it runs, so it does not run again on later pages.
		Iterator<Runnable> afterPageCreatedIterator = afterPageCreatedTasks.iterator();
		while (afterPageCreatedIterator.hasNext()) {
			afterPageCreatedIterator.next().run();
			afterPageCreatedIterator.remove();
		}

		// Recalculates auto controls on the new page, and the values of all controls on other
		// pages except the manual ones. Example: with three pages, creating page 1 recalculates
		// the values of pages 0 and 2.
		if (!pages.isEmpty()) {
			final NorranexPage controlsOnPage = pages.get(position);
			formulasManager.recalculateControlIfAuto(controlsOnPage.getControls());
			Collection<Control> controlsNotInPage = Collections2.filter(getAllControls(), new Predicate<Control>() {
				@Override
				public boolean apply(final Control input) {
					return !controlsOnPage.getControls().contains(input)
							&& !manualRefreshedControlIds.contains(input.getControlId());
				}
			});
			formulasManager.recalculateControls(controlsNotInPage, FormulasManagerBase.CalculationGoal.VALUE);
		}

		// Nested forms forward invalidations to this form, then run their own behaviour, which
		// queues their tasks or loads their saved data.
		for (SView sView : createdViews) {
			if (sView instanceof SAdvancedListView) {
				((SAdvancedListView) sView).setInvalidateListener(this);
			} else if (sView instanceof FormView) {
				final FormView childFormView = ((FormView) sView);
				childFormView.setInvalidateListener(this);
				childFormView.performBehaviour();
			}
		}
		checkAndDisableSharingButtons(allVisibleViews);
		setKeyboardType();
		pageCreated = true;
		setNeedRecalculate(true);
		recalculateFilledPercentage();
	}

	/**
	 * Links each stored value to formValue as its parent and sets it on the visible view with the
	 * same id. Views without a stored value are left alone.
	 */
	private void updateViews() {
		for (SView view : pagerAdapter.getVisibleViews()) {
			SValue sValue = formValue.getValueByControlId(view.getControlId());
			if (sValue != null) {
				sValue.setParentValue(formValue);
				view.setValue(sValue);
			}
		}
	}


	/**
	 * Stores a clone of every current value. reset(true) brings these clones back.
	 */
	private void saveInitialState() {
		initialValues = new ArrayList<>();
		for (SValue sValue : formValue.getValues()) {
			initialValues.add(sValue.clone(sValue.getControlId()));
		}
	}

	/**
	 * Radio changes go through radioInputManager, and the value it returns is the one stored. A
	 * non-null value is stored, passed to the formulas, and then followed by updates to the share
	 * buttons, child multi-choice lists, the filled percentage, focus and the PDF overlay.
	 */
	@Override
	public void onValueChanged(final SView updatedView) {
		Log.d(TAG, "logging onValueChanged()");
		SValue value;
		if (updatedView instanceof SRadioInputView) {
			value = radioInputManager
					.onValueUpdated((SRadioInputValue) updatedView.getValue(), pagerAdapter.getVisibleViews());
		} else {
			value = updatedView.getValue();
		}

		if (value == null && !wantReceive()) {
			formulasManager.onValueUpdated(value);
		}

		// Focus is taken before the other views are updated, so it can be requested again
		// afterwards.
		View focusedControl = findFocus();
		if (value != null) {
			List<SView> visibleViews = pagerAdapter.getVisibleViews();

			formValue.addControlValue(value);
			formulasManager.onValueUpdated(value);
			checkAndDisableSharingButtons(visibleViews);

			String updatedControlId = updatedView.getControlId();
			if (updatedView instanceof SMultiChoiceView) {
				MultipleChoiceList multichoice = (MultipleChoiceList) NorranexApplication.getConfig().getControlById(updatedControlId);
				updateChildMultichoice(multichoice);
			}

			recalculateFilledPercentage();
			if (focusedControl != null) {
				focusedControl.requestFocus();
			}
			syncPdfOverlay(updatedControlId);
		}
	}

	/**
	 * Searches the pages in order and syncs only the first PDF view that has a binder for the
	 * control, then redraws it.
	 */
	private void syncPdfOverlay(String updatedControlId) {
		for (int i = 0; i < pages.size(); i++) {
			NorranexPdfFormView pdfView = pagerAdapter.getPdfView(i);
			if (pdfView != null) {
				PdfOverlayBinder<?> binder = (PdfOverlayBinder<?>) pdfView.getBinder(updatedControlId);
				if (binder != null) {
					binder.syncOverlay();
					pdfView.redraw();
					break;
				}
			}
		}
	}

	/**
	 * Syncs every binder for the page's controls and then redraws the page once. A page without a
	 * PDF view is skipped.
	 */
	private void syncPdfOverlaysOnPage(int pageIndex) {
		NorranexPdfFormView pdfView = pagerAdapter.getPdfView(pageIndex);
		if (pdfView != null) {
			NorranexPage norranexPage = pages.get(pageIndex);
			if (norranexPage != null) {
				for (Control control : norranexPage.getControls()) {
					PdfOverlayBinder<?> binder = (PdfOverlayBinder<?>) pdfView.getBinder(control.getControlId());
					if (binder != null) {
						binder.syncOverlay();
					}
				}
			}
			pdfView.redraw();
		}
	}

	private void syncPdfOverlays() {
		for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
			syncPdfOverlaysOnPage(pageIndex);
		}
	}

	/**
	 * Applies to share buttons not limited to predefined content. Their visible button views are
	 * enabled only when at least one sharing-enabled control has a non-empty value.
	 */
	private void checkAndDisableSharingButtons(List<SView> visibleViews) {
		for (Control button : getAllControls()) {
			if (button instanceof ShareButton) {
				ShareButton shareButton = (ShareButton) button;
				if (!shareButton.isSharePredefinedOnly()) {
					for (SView visibleView : visibleViews) {
						String controlId = visibleView.getControlId();
						if (controlId.equals(button.getControlId()) && visibleView instanceof SCustomButtonView) {
							SCustomButtonView shareButtonView = (SCustomButtonView) visibleView;
							shareButtonView.setEnabled(!isShareFormEmpty());
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the hidden where clauses, then lets LazyViewsProcessor copy pending view values
	 * into formValue before it runs the callback. Callers therefore put follow-up work in the
	 * callback, not after this call.
	 */
	public void updateValue(Runnable callback) {
		updateInvisibleTableSelectionWhereClouse();
		LazyViewsProcessor.process(pagerAdapter.getVisibleViews(), formValue, callback);
	}

	/**
	 * Builds a fresh list each time: the controls of every page in page order, collected while
	 * holding the lock on pages.
	 */
	private List<Control> getAllControls() {
		List<Control> allControls = new ArrayList<Control>();
		synchronized (pages) {
			for (NorranexPage page : pages) {
				allControls.addAll(page.getControls());
			}
			return allControls;
		}
	}

	/**
	 * Returns true when no sharing-enabled control has a non-empty value, and also when no control
	 * allows sharing. It stops at the first non-empty value.
	 */
	private boolean isShareFormEmpty() {
		boolean result = true;
		for (Control control : getAllControls()) {
			String controlId = control.getControlId();
			if (!control.isSharingEnabled()) {
				continue;
			}
			SValue value = formValue.getValueByControlId(controlId);
			if (!value.isEmpty()) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Collects the multi-choice lists whose DB options name this list as parent, then refreshes
	 * their visible views.
	 */
	private void updateChildMultichoice(MultipleChoiceList multichoice) {
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		List<MultipleChoiceList> childMultichoicesList = new ArrayList<>();
		for (Control button : getAllControls()) {
			if (button instanceof MultipleChoiceList) {
				MultipleChoiceList curMultichoice = (MultipleChoiceList) button;
				if (curMultichoice.getDbOptions() != null && multichoice.getControlId().equals(curMultichoice.getDbOptions().getParentMultipleInputId())) {

					childMultichoicesList.add(curMultichoice);
				}
			}
		}
		for (MultipleChoiceList childList : childMultichoicesList) {
			for (SView curView : visibleViews) {
				if (curView.getControlId().equals(childList.getControlId())) {
					SMultiChoiceView childView = (SMultiChoiceView) curView;
					childView.refresh();
				}
			}
		}
	}


	/**
	 * Starts an asynchronous FormFillingPercent task that writes into fillingPercentView. It is
	 * skipped when the percentage is off or recalculation is suspended.
	 */
	private void recalculateFilledPercentage() {
		if (showFormFillingPercent && needRecalculate) {
			new FormFillingPercent(getAllControls(), formValue, fillingPercentView).execute();
		}
	}


	@Override
	public boolean wantReceive() {
		return needRecalculate;
	}

	@Override
	public void onSearchStarted(SBaseListView listView, String query) {
		keyboardHide();
	}

	/**
	 * Hides the soft keyboard for this view's window.
	 */
	public void keyboardHide() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}


	/**
	 * Runs once. It unregisters from datasource invalidation, destroys and drops the requestor,
	 * destroys nested forms in turn, detaches all formula listeners and drops the view factory.
	 */
	private void destroy() {
		if (!isDestroyed) {
			isDestroyed = true;
			DataSourceManager.getInstance().unregisterInvalidateListener(this);
			requestor.destroy();
			requestor = null;
			for (SView visibleView : pagerAdapter.getVisibleViews()) {
				if (visibleView instanceof FormView) {
					((FormView) visibleView).destroy();
				}
			}
			formulasManager.setListeners(null, null, null, null, null);
			defaultValueFormulasManager.setListeners(null, null, null, null, null);
			sViewFactory = null;
		}
	}

	public boolean isDestroyed() {
		return isDestroyed;
	}

	/**
	 * Builds the button's action from this form's pages, requestor and values, runs it, then hides
	 * the keyboard. It always returns true.
	 */
	@Override
	public boolean onSButtonClick(SView view) {
		SButtonActionFactory buttonListenerFactory = new SButtonActionFactory();
		buttonListenerFactory
				.setButtonsFromPages(pages)
				.setRequestor(requestor)
				.setFormValue(formValue)
				.setParentView(this);

		Executor executer = buttonListenerFactory.getListener(view);
		executer.execute();
		keyboardHide();
		return true;
	}

	@Override
	public NorranexFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(NorranexFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
	}

	@Override
	public SFormValue getValue() {
		return formValue;
	}

	/**
	 * Main entry point. It replaces formValue, rebuilds the whole view through init, and then
	 * registers for invalidation of the connected datasources.
	 */
	@Override
	public void setValue(SFormValue value) {
		formValue = value;
		controlId = value.getControlId();
		init();
		initInvalidateWhenDataSourceChanged();
	}

	/**
	 * Registers only for a UniversalForm with connected datasources. onPause and destroy
	 * unregister it, and onResume registers it again.
	 */
	private void initInvalidateWhenDataSourceChanged() {
		if (control instanceof UniversalForm) {
			Collection<Integer> formDatasources = ((UniversalForm) control).getConnectedDatasources();
			if (formDatasources != null && !formDatasources.isEmpty()) {
				DataSourceManager.getInstance().registerInvalidateListener(this,
						formDatasources.toArray(new Integer[formDatasources.size()]));
			}
		}
	}

	/**
	 * Rebuilds everything from formValue in order: control lookup, requestor and factory,
	 * form-level auto-fill, default formulas, control values, radio manager, value formulas,
	 * pager, state restore, focus, and recalculation of nested forms, independent formulas and
	 * location formulas.
	 */
	private void init() {
		Log.d(TAG, "logging init()");
		// Old views are removed and pageCreated is reset, so queued tasks wait for the new pages.
		removeAllViews();
		pageCreated = false;
		Config config = NorranexApplication.getConfig();
		String formControlId = formValue.getControlId();

		// Without an app config, control and formValue are set to a fresh NorranexButton and its
		// empty value, then an IllegalStateException is thrown.
		if (config == null) {
			control = new NorranexButton();
			formValue = new SFormValue(getControl().getControlId());
			throw new IllegalStateException("App config is null");
		}
		control = config.getControlById(formControlId);


		// A previous requestor from an earlier init is destroyed before it is replaced.
		if (requestor != null) {
			requestor.destroy();
		}
		requestor = new NewNorranexRequestor();
		pages = getControl().getPages();

		sViewFactory = new SViewFactory(getContext(), requestor);
		List<Control> allControls = getAllControls();

		FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
		formLevelAutoFiller.setKey(formValue.getKey());
		List<SValue> formLevelAutoFill = formLevelAutoFiller.getAutoFillValues(control);

		manualRefreshedControlIds = collectManualRefreshedViews();
		// The controls passed to DefaultValueFormulasManager are chosen from all controls with the
		// form-level auto-fill values already known.
		List<Control> defatultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(allControls, formLevelAutoFill);
		defaultValueFormulasManager = new DefaultValueFormulasManager(defatultValueControls, formValue);
		defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
		// Auto-fill values are added only where no value exists yet, so values already in the
		// given formValue are kept.
		for (SValue autoFillValue : formLevelAutoFill) {
			if (formValue.getValueByControlId(autoFillValue.getControlId()) == null) {
				formValue.addControlValue(autoFillValue);
			}
		}

		if (control != null && control instanceof UniversalForm) {
			showFormFillingPercent = ((UniversalForm) control).isPercent();
		}
		AutoFiller autoFiller = new AutoFiller(type);
		autoFiller.setKey(formValue.getKey());

		// The auto-fill item is kept in itemForAutoFill so reset can compare it with fresh data
		// later.
		itemForAutoFill = autoFiller.getAutoFillItem(control, formValue);
		radioInputManager = new RadioInputManager(formValue);
		createControlValues(itemForAutoFill);
		radioInputManager.updateValues();

		// Manually refreshed controls are left out of recalculation after value updates.
		formulasManager = new ControlValueFormulasManager(allControls, formValue);
		formulasManager.setExcludedFromCalculationsAfterValueUpdated(manualRefreshedControlIds);
		formulasManager.setEnabled(true);
		formulasManager.setListeners(this, this, this, this, this);
		pagerAdapter = new FormPageAdapter(sViewFactory, pages, this);
		pagerAdapter.setFormValue(formValue);
		pagerAdapter.setListener(this);

		// More than one page inflates a layout with a pager, page indicator and percent view. The
		// first onPageSelected is posted so title, menu and keyboard are set after layout. A
		// single page uses SinglePageViewPager, whose adapter is set in a posted runnable after
		// the views are cleared.
		if (pages.size() > 1) {
			View pagerView = LayoutInflater.from(getContext()).inflate(R.layout.form_view, null, false);

			MultiplePageViewPager multiPagePager = (MultiplePageViewPager) pagerView.findViewById(R.id.pager);
			this.viewPager = multiPagePager;
			viewPager.setAdapter(pagerAdapter);
			PageIndicator pageIndicator = (PageIndicator) pagerView.findViewById(R.id.pagerTitleStrip);
			if (pageIndicator instanceof UnderlinePageIndicator) {
				((UnderlinePageIndicator) pageIndicator).setFades(false);
			}
			((View) pageIndicator).setVisibility(View.VISIBLE);
			pageIndicator.setViewPager(multiPagePager);
			pageIndicator.setOnPageChangeListener(this);
			fillingPercentView = (TextView) pagerView.findViewById(R.id.fillingPercent);
			fillingPercentView.setVisibility(showFormFillingPercent ? View.VISIBLE : View.GONE);
			fillingPercentView.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
			addView(pagerView);

			multiPagePager.post(new Runnable() {
				@Override
				public void run() {
					onPageSelected(viewPager.getCurrentPage());
				}
			});
		} else {
			viewPager = new SinglePageViewPager(this);
			viewPager.setOnPageChangeListener(this);
			post(new Runnable() {
				@Override
				public void run() {
					removeAllViews();
					viewPager.setAdapter(pagerAdapter);
				}
			});
		}

		// Forms that can show as PDF start in the mode chosen by the PdfForm's view-as-PDF flag.
		if (NorranexPdfFormViewKt.canDisplayAsPdfForm(this.control)) {
			final PdfForm pdfControl = (PdfForm) control;
			pagerAdapter.switchMode(pdfControl.isViewAsPdf() ? FormMode.PDF : FormMode.FORM);
		}

		// Must come after the pager exists, because restoreState sets the current page and queues
		// a scroll task.
		restoreState(formValue.getStateBundle());

		boolean needRequestFocus = true;

		// Framed views do not take focus, so they do not pull focus from the surrounding screen.
		if (this.control instanceof UniversalForm) {
			final UniversalForm formControl = (UniversalForm) this.control;
			if (UniversalForm.FrameType.FRAMED_VIEW.equals(formControl.getFrameType())) {
				needRequestFocus = false;
			}
		}
		if (needRequestFocus) {
			setFocusableInTouchMode(true);
			setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			requestFocus();
		}
		// Nested forms with automatic formulas are recalculated now. Independent formulas are
		// recalculated after layout, through post.
		collectRecalculateOnSubmitControls();
		List<Control> nestedForms = new ArrayList<>();
		for (Control control : allControls) {
			if (control instanceof UniversalForm && !manualRefreshedControlIds.contains(control.getControlId())) {
				nestedForms.add(control);
			}
		}

		formulasManager.recalculateControlIfAuto(nestedForms);
		post(new Runnable() {
			@Override
			public void run() {
				formulasManager.recalculateIndependent();
			}
		});

		// When location formulas exist, location permission is checked. The context must be an
		// RxPermissionDispatcherActivity. Each location update then recalculates the location
		// formulas of whichever manager needs them.
		if (defaultValueFormulasManager.needLocationPermission() || formulasManager.needLocationPermission()) {
			final LocationStrategy strategy = LocationProvider.getStrategy();
			strategy.checkLocation((RxPermissionDispatcherActivity) getContext()).subscribe(new Action1<Boolean>() {
				@Override
				public void call(final Boolean aBoolean) {
					strategy.singleUpdate().subscribe(new Observer<Location>() {
						@Override
						public void onCompleted() {

						}

						@Override
						public void onError(final Throwable e) {
							Log.e(TAG, e.getMessage(), e);
						}

						@Override
						public void onNext(final Location location) {
							if (defaultValueFormulasManager.needLocationPermission()) {
								defaultValueFormulasManager.recalculateAllLocation();
							}
							if (formulasManager.needLocationPermission()) {
								formulasManager.recalculateAllLocation();
							}
						}
					});
				}
			});
		}
	}


	/**
	 * Collects calculated fields flagged recalculate-on-submit. recalculateOnSubmit needs this
	 * list.
	 */
	private void collectRecalculateOnSubmitControls() {
		recalculateOnSubmitControlIds = new ArrayList<>();
		for (Control button : getAllControls()) {
			if (button instanceof CalculatedField && ((CalculatedField) button).isRecalculateOnSubmit()) {
				recalculateOnSubmitControlIds.add(button.getControlId());
			}
		}
	}

	/**
	 * Includes every control a select button targets, and only the DS calculated fields a
	 * calculate button targets. The list is not de-duplicated.
	 */
	private List<String> collectManualRefreshedViews() {
		ArrayList<String> controls = new ArrayList<>();
		for (Control button : getAllControls()) {
			if (button instanceof SelectButton) {
				controls.addAll(((SelectButton) button).getSelectControls());
			} else if (button instanceof CalculateButton) {
				for (String controlId : ((CalculateButton) button).getCalculatedFieldsId()) {
					if (NorranexApplication.getConfig().getControlById(controlId) instanceof DSCalculatedField) {
						controls.add(controlId);
					}
				}
			}
		}
		return controls;
	}


	/**
	 * Creates values only for controls that have none. For type 1 with formValue mode 2, a
	 * FormInput has auto-fill forced on while its value is created, and the flag is restored
	 * afterwards so the config object is left as it was.
	 */
	private void createControlValues(DatasourceItem currentDataSourceItem) {
		for (Control button : getAllControls()) {
			SValue valueByControlId = formValue.getValueByControlId(button.getControlId());
			if (valueByControlId == null) {
				SValue value;
				if (getType() == 1 && formValue.getMode() == 2 && button instanceof FormInput) {
					FormInput formInput = (FormInput) button;
					boolean oldEnableAutoFill = formInput.isEnableAutoFill();
					formInput.setEnableAutoFill(true);
					value = SValueFactory.createControlValue(button, currentDataSourceItem, formValue);
					formInput.setEnableAutoFill(oldEnableAutoFill);
				} else {
					value = SValueFactory.createControlValue(button, currentDataSourceItem);
				}
				formValue.addControlValue(value);
			}
		}
	}


	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	public void setControl(Control control) {
		this.control = control;
	}

	/**
	 * Ignores the listener a parent form passes in onPageCreated.
	 */
	@Override
	public void setSViewListener(SViewListener listener) {

	}

	@Override
	public boolean isViewEnabled() {
		return isEnabled();
	}

	@Override
	public void setViewEnabled(boolean isEnabled) {
		setEnabled(isEnabled);
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

	/**
	 * Forwards the bundle to every visible view that waits for activity results. It returns false
	 * in every case.
	 */
	@Override
	public boolean onActivityResult(SBundle sbundle) {
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		for (SView view : visibleViews) {
			if (view instanceof WaitActivityResult) {
				WaitActivityResult waitActivityResult = (WaitActivityResult) view;
				waitActivityResult.onActivityResult(sbundle);
			}
		}
		return false;
	}


	public NeedLoginListener getNeedLoginListener() {
		return needLoginListener;
	}


	public void setNeedLoginListener(final NeedLoginListener needLoginListener) {
		this.needLoginListener = needLoginListener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Runs for each page change: updates the title, syncs the page's PDF overlays, rebuilds the
	 * menu items and adjusts the keyboard mode.
	 */
	@Override
	public void onPageSelected(int pageIndex) {
		if (changeTitleListener != null) {
			Control control = getControl();
			String title = getTitle();
			changeTitleListener.onChangeTitle(control, pageIndex, title);
		}
		syncPdfOverlaysOnPage(pageIndex);
		addCustomMenuItems(pageIndex);
		setKeyboardType();
	}

	/**
	 * Clears the app menu's custom items and adds those from WantToAppMenu views on the page. A
	 * form that can show as PDF also gets a PDF or FORM toggle; its action switches mode and
	 * rebuilds the menu for the same page.
	 */
	private void addCustomMenuItems(final int currentPage) {
		if (appMenuProvider != null) {
			appMenuProvider.clearAllCustomMenuItems();
			List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(currentPage);
			List<CustomMenuItem> customMenuItemsOnPage = new ArrayList<>();
			for (SView view : viewsOnPage) {
				if (view instanceof WantToAppMenu) {
					customMenuItemsOnPage.addAll(((WantToAppMenu) view).getCustomMenuItem());
				}
			}
			if (!customMenuItemsOnPage.isEmpty()) {
				appMenuProvider.addCustomMenuItems(customMenuItemsOnPage);
			}
			if (NorranexPdfFormViewKt.canDisplayAsPdfForm(control)) {
				CustomMenuItem menuItem = null;
				switch (pagerAdapter.getMode()) {
					case FORM:
						menuItem = new CustomMenuItem("PDF", new Runnable() {
							@Override
							public void run() {
								pagerAdapter.switchMode(FormMode.PDF);
								addCustomMenuItems(currentPage);
							}
						});
						menuItem.icon = getResources().getDrawable(R.drawable.ic_form_mode_pdf);
						break;
					case PDF:
						menuItem = new CustomMenuItem("FORM", new Runnable() {
							@Override
							public void run() {
								pagerAdapter.switchMode(FormMode.FORM);
								addCustomMenuItems(currentPage);
							}
						});
						menuItem.icon = getResources().getDrawable(R.drawable.ic_form_mode_form);
						break;
				}
				appMenuProvider.addCustomMenuItem(menuItem);
			}
		}
	}


	public int getCurrentPage() {
		return viewPager.getCurrentPage();
	}

	/**
	 * Uses the current page's title. It falls back to the control's title when that title is
	 * blank, when there are no pages, or when the index is outside the page list.
	 */
	public String getTitle() {
		int currentPage = getCurrentPage();
		List<NorranexPage> pages = control.getPages();
		String title = "";
		if (pages != null && currentPage < pages.size()) {
			title = pages.get(currentPage).getTitle();
		}
		if (StringUtils.isBlank(title)) {
			title = getControl().getTitle();
		}
		return title;
	}


	/**
	 * Uses pan mode when the page holds a frame or full-screen advanced list, or a table input
	 * with cell controls; otherwise resize mode. Framed views leave the window mode alone. A
	 * control without pages uses its own controls only on page 0. The context must be an Activity.
	 */
	private void setKeyboardType() {
		Control formControl = getControl();
		if (formControl instanceof UniversalForm && ((UniversalForm) formControl).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
			return;
		}
		int currentPage = viewPager.getCurrentPage();
		List<Control> controlsOnPage = null;
		if (!getControl().getPages().isEmpty()) {
			controlsOnPage = getControl().getPages().get(currentPage).getControls();
		} else if (currentPage == 0) {
			controlsOnPage = getControl().getControls();
		}
		boolean needSpan = false;
		if (controlsOnPage != null) {
			for (Control control : controlsOnPage) {
				if (control instanceof AdvancedList && (control.getControlType() == ControlType.FRAME || control.getControlType() == ControlType.FULL_SCREEN)) {
					needSpan = true;
					break;
				} else if (control instanceof TableInput) {
					TableInput tableInput = (TableInput) control;
					if (tableInput.getCellControls() != null) {
						needSpan = true;
						break;
					}
				}
			}
		}
		int softInputMode = needSpan ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		((Activity) getContext()).getWindow().setSoftInputMode(softInputMode);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public void setChangeTitleListener(OnChangeTitleListener changeTitleListener) {
		this.changeTitleListener = changeTitleListener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void invalidated(Object sender) {
		notifyInvalidated(sender);
	}

	/**
	 * Nested forms pass the invalidation up to their parent. The top form refreshes its visible
	 * views instead.
	 */
	private void notifyInvalidated(Object sender) {
		Log.i(TAG, "notifyInvalidated");
		if (invalidateListener != null) {
			invalidateListener.invalidated(sender);
		} else {
			refresh();
		}
	}

	/**
	 * Rebuilds all values with formulas switched off. It fetches fresh datasource data, wipes the
	 * values, re-applies auto-fill and, when the user started the reset, the initial values. It
	 * fills the rest, pushes values to the views, then switches formulas back on and recalculates
	 * default formulas before value formulas.
	 */
	public void reset(final boolean initiatedByUser) {
		Log.d(TAG, "reset");
		if (initiatedByUser) {
			Utils.hideKeyboard(getContext(), this);
		}
		setNeedRecalculate(false);

		formulasManager.setEnabled(false);
		defaultValueFormulasManager.setEnabled(false);
		clearFilters();
		clearServerFilteredControls();
		// The stored item changes only when loadDataSourceChanges returns a different or newer
		// one.
		DatasourceItem changes = loadDataSourceChanges(itemForAutoFill);
		if (changes != null) {
			this.itemForAutoFill = changes;
		}

		// Every value is created again below, so a value not recreated by auto-fill, initial
		// values or createControlValues is gone.
		formValue.getValues().clear();

		List<SValue> formLevelAutoFillValues = new FormLevelAutoFiller().getAutoFillValues(control);
		formValue.addControlValues(formLevelAutoFillValues);

		// Initial values are added after the form-level auto-fill values and before
		// createControlValues, which only fills ids that are still missing.
		if (initiatedByUser && initialValues != null) {
			for (SValue initialValue : initialValues) {
				formValue.addControlValue(initialValue.clone(initialValue.getControlId()));
			}
		}

		createControlValues(itemForAutoFill);

		radioInputManager.updateValues();
		radioInputManager.updateGroupsValue();


		for (SView sView : pagerAdapter.getVisibleViews()) {
			// PDF viewers reset themselves and get no value from formValue.
			if (sView instanceof PdfViewer) {
				((PdfViewer) sView).reset(initiatedByUser);
				continue;
			}
			SValue sValue = formValue.getValueByControlId(sView.getControlId());
			if (sValue != null) {
				sValue.setEnabled(sView.isViewEnabled() && sView.isVisible());
				sView.setValue(sValue);
			}
		}


		refresh();
		defaultValueFormulasManager.setEnabled(true);

		defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
		formulasManager.setEnabled(true);
		formulasManager.setListeners(this, this, this, this, this);

		setNeedRecalculate(true);
		// Default formulas run before value formulas, so value formulas see the defaults.
		defaultValueFormulasManager.recalculateAll();
		formulasManager.recalculateAll();

		refreshFormLayout();
		recalculateFilledPercentage();
		loadInputHistory();
		syncPdfOverlays();
		hasUserInput = false;
	}

	/**
	 * Loads saved input history into each visible view that supports it and has history switched
	 * on.
	 */
	private void loadInputHistory() {
		for (SView view : pagerAdapter.getVisibleViews()) {
			if (view instanceof HasInputHistory && ((HasInputHistory) view).isHistoryEnabled()) {
				InputHistoryManager.setInputHistory(view.getControlId(), (HasInputHistory) view);
			}
		}
	}

	@Override
	public void refresh() {
		refreshViews();
	}

	/**
	 * Fetches the auto-fill item again with a forced update. A new item is returned only if there
	 * was no old one, the primary key differs, or its last update is later; it takes over the old
	 * item's parent. Otherwise, or on any exception, it returns null. Example: same key and same
	 * timestamp return null.
	 */
	private DatasourceItem loadDataSourceChanges(DatasourceItem oldItem) {
		DatasourceItem autoFillItem = null;
		try {
			AutoFiller autoFiller = new AutoFiller(type);
			autoFiller.setKey(formValue.getKey());

			autoFillItem = autoFiller.forceUpdateData(true).getAutoFillItem(control, formValue);
			if (autoFillItem != null && (oldItem == null || !autoFillItem.getPrimaryKey().equals(oldItem.getPrimaryKey())
					|| autoFillItem.getNorranexLastUpdate().after(oldItem.getNorranexLastUpdate()))) {
				if (oldItem != null) {
					autoFillItem.setParentItem(oldItem.getParentItem());
				}
			} else {
				autoFillItem = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			autoFillItem = null;
		}
		return autoFillItem;
	}

	public void setInvalidateListener(final InvalidateListener invalidateListener) {
		this.invalidateListener = invalidateListener;
	}

	/**
	 * Stores the state bundle into formValue first. It then records the flags, type and behaviour
	 * config, and the state of each serializable visible view under its control id.
	 */
	@Override
	public State getState() {
		saveFormState();
		State result = new State();
		result.hasUserInput = hasUserInput();
		result.formBehaviourConfig = getBehaviourConfig();
		result.parentControlId = parentControlId;
		result.formViewType = type;
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		for (SView view : visibleViews) {
			if (view instanceof HasSerializableState) {
				result.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
			}
		}
		return result;
	}

	/**
	 * Stores a fresh bundle from saveState on formValue, so restoreState in a later init can read
	 * it.
	 */
	public void saveFormState() {
		StateBundle state = new StateBundle();
		saveState(state);
		formValue.setStateBundle(state);
	}

	public FormBehaviourConfig getBehaviourConfig() {
		return behaviourConfig;
	}

	/**
	 * Records the current page, the input flag and the scroll position. Views on the current page
	 * save their own state, and PDF values are copied into formValue. Lazy views on that page are
	 * then flushed; the completion callback only logs.
	 */
	@Override
	public void saveState(final StateBundle stateBundle) {
		int currentPageNumber = viewPager.getCurrentPage();
		stateBundle.setCurrentPage(controlId, currentPageNumber);
		stateBundle.setHasUserInput(controlId, hasUserInput());
		final FormLayout currentPage = (FormLayout) viewPager.getPageView(currentPageNumber);
		if (currentPage != null) {
			int scrollY = currentPage.getFormScrollY();
			Log.d(TAG, "saveState scrollY: " + scrollY);
			stateBundle.setScrollY(controlId, scrollY);
		}
		List<SView> pageViews = pagerAdapter.getViewsOnPage(currentPageNumber);
		for (SView view : pageViews) {
			if (view instanceof CanSaveState) {
				((CanSaveState) view).saveState(stateBundle);
			} else if (view instanceof PdfViewer) {
				formValue.addControlValue(view.getValue());
			}
		}

		LazyViewsProcessor.process(
				pagerAdapter.getViewsOnPage(currentPageNumber),
				formValue,
				new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Form saveState. LazyViews processing finished");
					}
				}
		);
	}

	/**
	 * The current page and input flag are applied at once. Scrolling waits for page creation: to
	 * the saved position when a bundle exists, otherwise to the top.
	 */
	@Override
	public void restoreState(final StateBundle stateBundle) {
		Runnable runnable;
		Log.d(TAG, "logging restoreState " + this);
		if (stateBundle != null && !stateBundle.isEmpty()) {
			viewPager.setCurrentPage(stateBundle.getCurrentPage(controlId));
			hasUserInput = stateBundle.getHasUserInput(controlId);
			runnable = new RestoreStateBundleTask(stateBundle);
		} else {
			runnable = new RestoreStateTask();
		}
		afterPageCreatedTasks.add(runnable);
	}

	public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
		this.behaviourConfig = behaviourConfig;
	}

	/**
	 * Anything that is not a State is ignored. Nested view states are applied after page creation,
	 * because the views do not exist yet.
	 */
	@Override
	public void loadState(final Serializable state) {
		if (state instanceof State) {
			State typedState = (State) state;
			hasUserInput = typedState.hasUserInput;
			parentControlId = typedState.parentControlId;
			type = typedState.formViewType;
			behaviourConfig = typedState.formBehaviourConfig;
			final HashMap<String, Serializable> nestedViewState = typedState.nestedViewState;
			Runnable runnable = new LoadStateTask(nestedViewState);
			afterPageCreatedTasks.add(runnable);
		}
	}

	/**
	 * Sets the value on every visible view with the same control id, not only the first.
	 */
	private void setViewValue(SValue value) {
		for (SView view : pagerAdapter.getVisibleViews()) {
			if (value.getControlId().equals(view.getControlId())) {
				view.setValue(value);
			}
		}
	}

	/**
	 * Applies a child form's result according to its navigation action. Each handled value goes
	 * into updatedValues, and a non-empty list is passed to the formulas together and marks user
	 * input. A payment result can also submit this form.
	 */
	public void onFormResult(FormResult formResult) {
		FormManager.NavigationAction returnedAction = formResult.resultNavigationAction;
		SFormValue resultValue = formResult.resultValue;
		List<SValue> updatedValues = new ArrayList<>();
		if (returnedAction == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM
				|| returnedAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM) {
			if (formResult.tableId == null || formResult.position == null) {
				Log.e(TAG, "Empty arguments from table");
			} else {
				String tableId = formResult.tableId;
				int position = formResult.position;
				STableValueBase tableValue = (STableValueBase) formValue
						.getValueByControlId(tableId);
				if (tableValue != null) {
					formResult.resultValue.setParentValue(formValue);
					// A position of -1 appends the returned row; any other position replaces the
					// row at that index.
					if (position == -1) {
						tableValue.add(formResult.resultValue);
					} else {
						tableValue.set(position, formResult.resultValue);
					}
					updatedValues.add(tableValue);
				}
			}
		} else if (formResult.resultNavigationAction == FormManager.NavigationAction.ENTER_TABLE_SELECTION) {
			if (resultValue.getValues().size() == 1 && resultValue.getValues().get(0) instanceof STableSelectionValue) {
				STableSelectionValue tsValue = (STableSelectionValue) resultValue.getValues().get(0);
				TableSelectionControl tsControl = (TableSelectionControl) NorranexApplication.getConfig().getControlById(tsValue.getControlId());
				List<SFormValue> rows = tsValue.getRows();
				// In data-mapping mode, values are copied straight into this form, and only when
				// exactly one row was selected.
				if (tsControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
					if (rows.size() == 1) {
						SFormValue valueForFill = rows.get(0);
						for (SValue sValue : valueForFill.getValues()) {
							formValue.addControlValue(sValue);
							updatedValues.add(sValue);
						}
					}
				} else {
					// Otherwise the target table's earlier selection rows are replaced. Each
					// selected row starts as a clone of an empty row holding all the table's
					// FormInput values, overlaid with the selected values. Its datasource item is
					// copied and pointed at the table's datasource. Rows and hash codes are paired
					// by index.
					String tableId = tsControl.getTableInputId();
					STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableId);
					if (tableValue != null) {
						AbstractTableInput tableInput = (AbstractTableInput) NorranexApplication.getConfig().getControlById(tableId);
						tableValue.clearRowsFromTableSelection();
						List<Integer> checkedHashCodes = tsValue.getItemsHashCodes();
						SFormValue emptyTableRow = new SFormValue(tableId);
						for (Control tableControl : tableInput.getControls()) {
							if (tableControl instanceof FormInput) {
								SValue emptyValue = SValueFactory.createControlValue(tableControl, null);
								emptyTableRow.addControlValue(emptyValue);
							}
						}


						for (int i = 0; i < rows.size(); i++) {
							SFormValue row = emptyTableRow.clone(tableId);
							for (SValue sValue : rows.get(i).getValues()) {
								row.addControlValue(sValue);
							}

							DatasourceItem rowItem = rows.get(i).getDatasourceItem();
							if (rowItem != null) {
								row.setDatasourceItem(rowItem.copy());
								row.getDatasourceItem().setDataSourceId(tableInput.getDataSourceId());
							}
							tableValue.addRowFromTableSelection(row, checkedHashCodes.get(i));
						}

						// Table formulas are recalculated after all rows are added.
						TableUtils.fullRecalculateTableRows(tableValue, tableInput);
						updatedValues.add(tableValue);
					} else {
						Log.e(TAG, "cannot find table value for table selection");
					}
				}
			} else {
				Log.e(TAG, "Invalid value for table selectiobn result");
			}

		} else if (returnedAction == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
			if (formResult.parentControlId == null || StringUtils.isEmpty(formResult.parentControlId)) {
				Log.e(TAG, "Empty arguments from pdf editor");
			} else {
				String documentInputControlId = formResult.parentControlId; // in this case parentControlId use for documentInputControlId
				if (StringUtils.isNotEmpty(documentInputControlId)) {
					SPdfFormValue returnedValue = (SPdfFormValue) resultValue.getValues().get(0);
					// Stored under the document input's id by cloning, while the views are updated
					// with the returned value itself.
					formValue.addControlValue(returnedValue.clone(documentInputControlId));
					setViewValue(returnedValue);
					onUserInput();
					updatedValues.add(returnedValue);
				}
			}
		} else if (returnedAction == FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST
				|| returnedAction == FormManager.NavigationAction.SELECT_CREDIT_CARD_FROM_LIST) {
			if (formResult.tableId == null) {
				Log.e(TAG, "Empty arguments from input with list");
			} else {
				String controlId = formResult.tableId;
				// The picker returns its value under the control id plus "_list". For example, a
				// control "addr" is read from "addr_list", and its address or card is copied into
				// this form's value.
				SValue resValue = resultValue.getValueByControlId(controlId + "_list");
				SValue initValue = formValue.getValueByControlId(controlId);
				if (initValue != null && resValue != null) {
					if (returnedAction == FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST) {
						((SAddressInputValue) initValue).setAddress(((SAddressInputValue) resValue).getAddress());
					} else {
						((SCardInputValue) initValue).setCreditCard(((SCardInputValue) resValue).getCreditCard());
					}
					updatedValues.add(initValue);
				}
			}
		} else if (returnedAction == FormManager.NavigationAction.ADD_CREDIT_CARD_FORM) {
			if (formResult.tableId == null) {
				Log.e(TAG, "Empty arguments from card input");
			} else {
				String controlId = formResult.tableId;
				SCardInputValue cardValue = (SCardInputValue) formValue.getValueByControlId(controlId);
				if (cardValue != null) {
					// Card fields are matched against the CardInput's configured control ids. Each
					// non-empty address value overwrites the address fields. The brand is
					// recomputed from the number after every value, so it ends up matching the
					// final number.
					SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();
					Config config = NorranexApplication.getConfig();
					CardInput cardInput = (CardInput) config.getControlById(controlId);
					for (SValue value : resultValue.getValues()) {
						if (value.getControlId().equals(cardInput.getCardNumberCtrlId())) {
							creditCard.setNumber(value.getTextValue());
						} else if (value.getControlId().equals(cardInput.getExpMonthCtrlId())) {
							creditCard.setExpMonth(value.getTextValue());
						} else if (value.getControlId().equals(cardInput.getExpYearCtrlId())) {
							creditCard.setExpYear(value.getTextValue());
						} else if (value.getControlId().equals(cardInput.getCvcCtrlId())) {
							creditCard.setCvc(value.getTextValue());
						} else if (value.getControlId().equals(cardInput.getCardholderNameCtrlId())) {
							creditCard.setCardholderName(value.getTextValue());
						} else if (value instanceof SAddressInputValue && !value.isEmpty()) {
							SAddressInputValue.Address address = ((SAddressInputValue) value).getAddress();
							creditCard.setAddressLine1(address.getLine1());
							creditCard.setAddressLine2(address.getLine2());
							creditCard.setAddressCity(address.getCity());
							creditCard.setAddressState(address.getState());
							creditCard.setAddressCountry(address.getCountry());
							creditCard.setAddressZip(address.getZip());
						}
						CreditCardValidator cardValidator = new CreditCardValidator();
						String cardBrand = cardValidator.getType(creditCard.getNumber());
						creditCard.setBrand(cardBrand);
					}

					cardValue.setCreditCard(creditCard);
					updatedValues.add(cardValue);
				}
			}
		}
		// A payment control flagged to submit its parent submits this form when the result's
		// parent control id equals this form's id.
		if (resultValue != null) {
			String resultValueControlId = resultValue.getControlId();
			Control resultValueControl = NorranexApplication.getConfig().getControlById(resultValueControlId);
			if (resultValueControl instanceof PaymentControl) {
				PaymentControl paymentControl = (PaymentControl) resultValueControl;
				if (paymentControl.isSubmitParentForm() && resultValue.getParentControlId().equals(getControlId())) {
					formSubmit();
				}
			}
		}
		if (!updatedValues.isEmpty()) {
			formulasManager.onValuesUpdated(updatedValues);
			onUserInput();
		}
	}

	/**
	 * needLoad loads saved data at once. The other flags queue tasks that run after page creation
	 * in this order: submit, refresh manual views, default formulas, form result, save initial
	 * state. A null config does nothing.
	 */
	public void performBehaviour() {
		if (behaviourConfig != null) {
			if (behaviourConfig.needSubmitAfterLoad) {
				Runnable runnable = new FormSubmitTask();
				afterPageCreatedTasks.add(runnable);
			}
			if (behaviourConfig.needLoad) {
				loadFormDataFromDatabase();
			}
			if (behaviourConfig.needRefreshManualControls) {
				Runnable runnable = new RefreshViewsTask();
				afterPageCreatedTasks.add(runnable);
			}
			if (behaviourConfig.needCalcDefault) {
				Runnable runnable = new DefaultValueFormulasManagerTask();
				afterPageCreatedTasks.add(runnable);
			}
			if (behaviourConfig.needProcessResult) {
				Runnable runnable = new FormResultTask();
				afterPageCreatedTasks.add(runnable);
			}
			if (behaviourConfig.needSaveInitialState) {
				Runnable runnable = new SaveInitialStateTask();
				afterPageCreatedTasks.add(runnable);
			}
		}
	}

	public String getParentControlId() {
		return parentControlId;
	}

	public void setParentControlId(String parentControlId) {
		this.parentControlId = parentControlId;
	}


	/**
	 * Collects the FormInput controls of every page in page order. Validation and input history
	 * work on this list.
	 */
	private List<FormInput> getAllFormInputs() {
		List<FormInput> allFormInputs = new ArrayList<>();
		for (NorranexPage page : pages) {
			for (Control button : page.getControls()) {
				if (button instanceof FormInput) {
					allFormInputs.add((FormInput) button);
				}
			}
		}
		return allFormInputs;
	}

	/**
	 * Looks up the record by the given control's id and the given value's datasource key. Only
	 * FormInput and PdfFormControl values are copied. A missing record leaves the values
	 * unchanged, and the helper is always closed.
	 */
	private void loadFormDataFromDatabase(Control control, SFormValue formValue) {
		SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());

		try {
			String formId = control.getControlId();
			String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
			SaveFormValueRecord record = helper.selectOne(formId, datasourceItemPrimaryKey);
			if (record != null) {
				for (SValue value : record.getFormValue().getValues()) {
					Control button = NorranexApplication.getConfig().getControlById(value.getControlId());
					if (button instanceof FormInput || button instanceof PdfFormControl) {
						formValue.addControlValue(value);
					}
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		} finally {
			helper.close();
		}
	}


	/**
	 * Uses the datasource item's primary key, or the parent item's key when that one is empty.
	 * With no item it returns "". Example: an item with an empty key whose parent has key "7"
	 * gives "7".
	 */
	private String getDatasourceItemKeyForDatabase(SFormValue formValue) {
		String result = "";
		if (formValue.getDatasourceItem() != null) {
			result = formValue.getDatasourceItem().getPrimaryKey();
			if (StringUtils.isEmpty(result)) {
				DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
				if (parentItem != null) {
					result = parentItem.getPrimaryKey();
				}
			}
		}
		return result;
	}


	/**
	 * Forces recalculation on while results are delivered, then restores the previous flag. Nested
	 * forms get the whole collection. Every other waiting view gets each bundle in turn.
	 */
	private void applyActivityResults(final Collection<SBundle> values) {
		final boolean oldNeedRecalculate = wantReceive();
		setNeedRecalculate(true);
		Log.d(TAG, "logging sendActivityResults()");
		List<SView> visibleViews = pagerAdapter.getVisibleViews();
		for (SView view : visibleViews) {
			if (view instanceof FormView) {
				FormView nestedForm = (FormView) view;
				nestedForm.sendActivityResults(values);
			} else {
				for (SBundle bundle : values) {
					if (view instanceof WaitActivityResult) {
						WaitActivityResult waitActivityResult = (WaitActivityResult) view;
						prepareWaitActivity(waitActivityResult);
						waitActivityResult.onActivityResult(bundle);
					}
				}
			}
		}
		setNeedRecalculate(oldNeedRecalculate);
	}

	/**
	 * A custom button whose waiting listener is a SelectContactListener gets the visible views
	 * before the result arrives.
	 */
	private void prepareWaitActivity(final WaitActivityResult waitActivityResult) {
		WaitActivityResult activityResult = null;
		if (waitActivityResult instanceof SCustomButtonView) {
			activityResult = ((SCustomButtonView) waitActivityResult).getWaitActivityResult();
		}
		if (activityResult != null && activityResult instanceof SelectContactListener) {
			SelectContactListener listener = (SelectContactListener) activityResult;
			listener.setViews(pagerAdapter.getVisibleViews());
		}
	}

	/**
	 * Only FormInput controls are validated, against the current formValue.
	 */
	public ValidationResult formValidate() {
		FormValidator formValidator = new FormValidator();
		return formValidator.validateForm(getAllFormInputs(), formValue);
	}

	/**
	 * Shows the message, then moves to the faulty control, or to the reported page when there is
	 * no control id. Without a message it only posts the move. Status 0 returns at once.
	 */
	private void showValidationError(final ValidationResult validationResult) {
		if (validationResult.getStatus() == 0) {
			return;
		}
		final Runnable navigateToMistake = new Runnable() {
			@Override
			public void run() {
				if (StringUtils.isNotEmpty(validationResult.getControlId())) {
					navigateToControl(validationResult.getControlId());
				} else {
					viewPager.setCurrentPage(validationResult.getPage());
				}
			}
		};

		if (validationResult.getMessage() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			String message = Utils.getLocalString(validationResult.getMessage());
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(Utils.getLocalString("okButton"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									navigateToMistake.run();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			post(navigateToMistake);
		}
	}

	/**
	 * Controls for which the factory returns null get no value.
	 */
	private void createEmptyValues(List<Control> formInputs) {
		for (Control control : formInputs) {
			SValue controlValue = SValueFactory.createControlValue(control, null);
			if (controlValue != null) {
				controlValue.setEmpty(true);
				controlValue.setDefault(false);
				formValue.addControlValue(controlValue);
			}
		}
	}

	/**
	 * Returns true only when the device is offline and the form has a submitLogin or submitSignUp
	 * action.
	 */
	private boolean isLoginOrSignUpAction(Control control) {
		boolean result = false;
		if (!Utils.isConnected() && control instanceof UniversalForm
				&& ((UniversalForm) control).getActions() != null) {
			for (FormAction action : ((UniversalForm) control).getActions()) {
				if ("submitLogin".equals(action.getActionType())
						|| "submitSignUp".equals(action.getActionType())) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Clears the input flag, saves input history and deletes the saved draft before choosing the
	 * after-submit action. Items-set inputs close by default, but a UniversalForm or PDF form's
	 * setting replaces all three flags. PDF forms close with result false.
	 */
	private void doAfterFormSubmit() {
		boolean goBackResult = true;
		boolean needClear = false;
		boolean needReset = false;
		boolean needClose = false;
		hasUserInput = false;
		saveInputHistory();
		resetSavedData();

		if (control instanceof AbstractItemsSetInput) {
			needClose = true;
		}
		if (control instanceof UniversalForm || PdfFormControl.isPdfFormControl(control)) {
			final UniversalForm formControl;
			if (control instanceof UniversalForm) {
				formControl = (UniversalForm) control;
			} else {
				formControl = PdfFormControl.getPdfControl(control);
			}

			if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR) {
				needClear = true;
			} else {
				needClear = false;
			}

			if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET) {
				needReset = true;
			} else {
				needReset = false;
			}

			if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
				needClose = true;
			} else {
				needClose = false;
			}
		}
		if (needClose) {
			goBack(PdfFormControl.isPdfFormControl(control) ? false : goBackResult);
		} else {
			if (needReset) {
				reset(false);
			} else if (needClear) {
				formClear(false);
			}
		}
		// After a reset or clear, the form returns to its first page.
		if (needReset || needClear) {
			viewPager.setCurrentPage(0);
		}
	}

	/**
	 * Adds each non-empty, non-blank value of inputs that keep history to that input's history.
	 */
	private void saveInputHistory() {
		for (FormInput formInput : getAllFormInputs()) {
			if (formInput.isSaveInputHistory()) {
				SValue value = formValue.getValueByControlId(formInput.getControlId());
				if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
					InputHistoryManager.addToHistory(formInput.getControlId(), value.getTextValue());
				}
			}
		}
	}

	/**
	 * Login controls, actions without "email", and configs without a maximum always pass. The
	 * period restarts on first use, or when the day or month window has ended; with any rate other
	 * than Ever, Day or Month the window ends at its start, so the count restarts on every check.
	 * Example: max 3 and count 2 gives 3, sends the used-up event and passes; the next check
	 * depends on the subscription.
	 */
	private boolean checkFreeFormSubmissionLimit(Control currentControl, List<FormAction> formActions) {

		if (currentControl instanceof LoginControl || !hasSubmitFormAction(formActions)) {
			return true;
		}

		PurchaseConfig purchaseConfig = NorranexApplication.getConfig().getPurchaseConfig();
		if (purchaseConfig == null || purchaseConfig.getMaxFreeSubmissions() == null) {
			return true;
		}

		final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
		int formSubmissionCount = appPrefs.getFormSubmissionCount();
		final Date startPeriodDate = appPrefs.getFormSubmissionStartPeriod();
		final String freeSubmissionRate = purchaseConfig.getFreeSubmissionRate();

		final Calendar now = Calendar.getInstance();

		if (startPeriodDate == null) {
			appPrefs.setFormSubmissionStartPeriod(now.getTime());
			formSubmissionCount = 0;
			appPrefs.setFormSubmissionCount(formSubmissionCount);
		} else if (!"Ever".equals(freeSubmissionRate)) {
			Calendar end = Calendar.getInstance();
			end.setTime(startPeriodDate);
			if ("Month".equals(freeSubmissionRate)) {
				end.add(Calendar.MONTH, 1);
			} else if ("Day".equals(freeSubmissionRate)) {
				end.add(Calendar.DAY_OF_MONTH, 1);
			}

			if (end.before(now)) {
				appPrefs.setFormSubmissionStartPeriod(now.getTime());
				formSubmissionCount = 0;
				appPrefs.setFormSubmissionCount(formSubmissionCount);
			}
		}

		final int maxFreeSubmissions = purchaseConfig.getMaxFreeSubmissions();

		if (formSubmissionCount < maxFreeSubmissions) {
			formSubmissionCount += 1;
			appPrefs.setFormSubmissionCount(formSubmissionCount);
			if (formSubmissionCount == maxFreeSubmissions) {
				UserActivitySender.sendFreeSubmissionsUsed(maxFreeSubmissions);
			}
			return true;
		} else {
			return PurchaseHelper.isSubscriptionPurchased();
		}
	}

	/**
	 * Only an "email" action counts as a submit action here. A null list counts as none.
	 */
	private boolean hasSubmitFormAction(List<FormAction> formActions) {
		return formActions != null && FluentIterable.from(formActions).anyMatch(new Predicate<FormAction>() {
			@Override
			public boolean apply(final FormAction input) {
				return input != null && "email".equals(input.getActionType());
			}
		});
	}

	/**
	 * Posts a NeedSubscription event with this control's id on the default EventBus.
	 */
	private void showSubscriptionDialog() {
		EventBus.getDefault().post(new BusMessages.NeedSubscription(getControlId()));
	}

	@Override
	public void onUserInput() {
		hasUserInput = true;
	}

	@Override
	public void setUserInputListener(final UserInputListener listener) {
		this.userInputListener = listener;
	}

	public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
		this.appMenuProvider = appMenuProvider;
	}


	/**
	 * Pauses the visible lifecycle-aware views and stops listening for datasource invalidation
	 * until onResume.
	 */
	@Override
	public void onPause() {
		for (SView view : pagerAdapter.getVisibleViews()) {
			if (view instanceof ActivityLifecycleListener) {
				((ActivityLifecycleListener) view).onPause();
			}
		}
		DataSourceManager.getInstance().unregisterInvalidateListener(this);
	}

	/**
	 * Registers for invalidation again, then resumes the child views at once, or after page
	 * creation if no page exists yet.
	 */
	@Override
	public void onResume() {
		Runnable resumeProc = new ResumeTask();

		if (control != null) {
			initInvalidateWhenDataSourceChanged();
		}

		if (pageCreated) {
			resumeProc.run();
		} else {
			afterPageCreatedTasks.add(resumeProc);
		}
	}

	/**
	 * Any invalidation of a connected datasource resets the form on the UI thread, whatever the
	 * reason or the affected keys. The initial values are not restored.
	 */
	@Override
	public void onDataSourceInvalidated(final int dataSourceId, final DataSourceInvalidateListener.Reason reason, final List<String> affectedRecordsPrimaryKeys, final Map<String, String> values) {
		post(new Runnable() {
			@Override
			public void run() {
				reset(false);
			}
		});
	}

	/**
	 * If the id appears on several pages, the last page wins; if it is not found, page 0 is used.
	 * The view is scrolled to at once when that page has views, otherwise once the page is
	 * created. The page is switched afterwards if needed.
	 */
	public void navigateToControl(String controlIdToOpen) {
		int pageNum = 0;

		for (int i = 0; i < pages.size(); i++) {
			List<Control> pageControls = pages.get(i).getControls();
			for (Control control : pageControls) {
				if (control.getControlId().equals(controlIdToOpen)) {
					pageNum = i;
					break;
				}
			}
		}

		Runnable navigateToView = new NavigateToViewTask(controlIdToOpen, pageNum);

		List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
		if (viewsOnPage.isEmpty()) {
			afterPageCreatedTasks.add(navigateToView);
		} else {
			navigateToView.run();
		}

		if (viewPager.getCurrentPage() != pageNum) {
			viewPager.setCurrentPage(pageNum);
		}
	}

	/**
	 * Returns the first visible view with the id, or null.
	 */
	private SView findViewByControlId(final String controlId) {
		Optional<SView> viewOptional = FluentIterable.from(pagerAdapter.getVisibleViews()).firstMatch(new Predicate<SView>() {
			@Override
			public boolean apply(final SView input) {
				return input != null && controlId.equals(input.getControlId());
			}
		});
		return viewOptional.isPresent() ? viewOptional.get() : null;
	}

	/**
	 * Passes the event to the lifecycle-aware visible views, then destroys this form and its
	 * nested forms.
	 */
	@Override
	public void onDestroyView() {
		for (SView view : pagerAdapter.getVisibleViews()) {
			if (view instanceof ViewLifecycleListener) {
				((ViewLifecycleListener) view).onDestroyView();
			}
		}
		destroy();
	}

	public interface OnChangeTitleListener {
		void onChangeTitle(Control control, int position, String title);
	}

	public interface NeedLoginListener {
		void needLogin();
	}

	/**
	 * Serializable snapshot that getState fills and loadState reads. The nested states are keyed
	 * by control id.
	 */
	public static class State implements Serializable{
		public boolean hasUserInput = false;
		public String parentControlId = "";
		int formViewType = 0;
		public HashMap<String, Serializable> nestedViewState = new HashMap<String, Serializable>();
		private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
	}

	/**
	 * After the result is applied, radio groups and visible views are synced with the changed
	 * values.
	 */
	private final class FormResultTask implements Runnable {
		@Override
		public void run() {
			onFormResult(behaviourConfig.formResult);
			radioInputManager.updateValues();
			updateViews();
		}
	}

	private final class SaveInitialStateTask implements Runnable {
		@Override
		public void run() {
			saveInitialState();
		}
	}

	private final class DefaultValueFormulasManagerTask implements Runnable {
		@Override
		public void run() {
			defaultValueFormulasManager.recalculateAll();
		}
	}

	private final class RefreshViewsTask implements Runnable {
		@Override
		public void run() {
			refreshViews(manualRefreshedControlIds);
		}
	}

	private final class FormSubmitTask implements Runnable {
		@Override
		public void run() {
			formSubmit();
		}
	}

	/**
	 * The scroll is posted to the page, so it uses the view's top after layout.
	 */
	private final class NavigateToViewTask implements Runnable {
		final String controlIdToOpen;
		final int finalPageNum;

		NavigateToViewTask(final String controlIdToOpen, final int finalPageNum) {
			this.controlIdToOpen = controlIdToOpen;
			this.finalPageNum = finalPageNum;
		}

		@Override
		public void run() {
			List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(finalPageNum);
			for (final SView sView : viewsOnPage) {
				if (sView.getControlId().equals(controlIdToOpen)) {
					final FormLayout pageView = (FormLayout) viewPager.getPageView(finalPageNum);
					pageView.post(new Runnable() {
						@Override
						public void run() {
							int top = ((View) sView).getTop();
							pageView.scrollFormToY(top);
						}
					});
				}
			}
		}
	}

	private final class ActivityResultsTask implements Runnable {
		private final Collection<SBundle> values;

		ActivityResultsTask(final Collection<SBundle> values) {
			this.values = values;
		}

		@Override
		public void run() {
			applyActivityResults(values);
		}
	}

	private final class ResumeTask implements Runnable {
		@Override
		public void run() {
			for (SView view : pagerAdapter.getVisibleViews()) {
				if (view instanceof ActivityLifecycleListener) {
					((ActivityLifecycleListener) view).onResume();
				}
			}
		}
	}

	/**
	 * Used when there is no saved bundle: the current page starts scrolled to the top.
	 */
	private final class RestoreStateTask implements Runnable {
		@Override
		public void run() {
			final FormLayout page = (FormLayout) viewPager.getPageView(viewPager.getCurrentPage());
			if (page != null) {
				page.scrollFormToY(0);
			}
		}
	}

	/**
	 * Restores only when the pager is still on the saved page. The scroll is applied at once and
	 * again after a post. The saved scroll is then set to 0 so later restores do not jump. Views
	 * on the page other than nested forms restore their own state.
	 */
	private final class RestoreStateBundleTask implements Runnable {
		final StateBundle stateBundle;

		RestoreStateBundleTask(final StateBundle stateBundle) {
			this.stateBundle = stateBundle;
		}

		@Override
		public void run() {
			Log.d(TAG, "run " + this);
			final int scrollY = stateBundle.getScrollY(controlId);
			if (stateBundle.getCurrentPage(controlId) == viewPager.getCurrentPage()) {
				if (scrollY > 0) {
					final FormLayout page = (FormLayout) viewPager.getPageView(viewPager.getCurrentPage());
					if (page != null) {
						Log.d(TAG, "Scroll to " + String.valueOf(scrollY));
						page.scrollFormToY(scrollY);
						post(new Runnable() {
							@Override
							public void run() {
								page.scrollFormToY(scrollY);
							}
						});
						stateBundle.setScrollY(controlId, 0);
						formValue.setStateBundle(stateBundle);
					}
				}
				List<SView> pageViews = pagerAdapter.getViewsOnPage(stateBundle.getCurrentPage(controlId));
				for (SView view : pageViews) {
					if (view instanceof CanSaveState && !(view instanceof FormView)) {
						((CanSaveState) view).restoreState(stateBundle);
					}
				}
			}
		}
	}

	/**
	 * Gives each visible serializable view its saved state, then clears the map, so running the
	 * task again applies nothing.
	 */
	private final class LoadStateTask implements Runnable {
		final HashMap<String, Serializable> nestedViewState;

		LoadStateTask(final HashMap<String, Serializable> nestedViewState) {
			this.nestedViewState = nestedViewState;
		}

		@Override
		public void run() {
			for (SView view : pagerAdapter.getVisibleViews()) {
				if (view instanceof HasSerializableState) {
					if (nestedViewState.containsKey(view.getControlId())) {
						((HasSerializableState) view).loadState(nestedViewState.get(view.getControlId()));
					}
				}
			}
			nestedViewState.clear();
		}
	}
}
