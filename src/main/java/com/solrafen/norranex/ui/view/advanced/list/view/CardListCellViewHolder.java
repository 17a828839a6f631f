/*
 * Binds one form record to a card-style list cell. The constructor builds an SView for each cell
 * control into the cell layout, keyed by control id, and routes clicks on the cell and on the
 * overlay's edit and delete buttons to the inherited listener. setValues builds each control's
 * value from the record's datasource item, masks the card number, maps the brand to an image path,
 * and pushes each value into its view and into the record's SFormValue. Edits in a view return
 * through a weakly held listener to that form value and the formula manager, and setState shows or
 * hides the overlay.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.HasFieldId;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardListCellViewHolder extends CellViewHolder {
    /**
     * Filled only through onViewCreated while buildLayout runs, so setValues skips any cell
     * control that has no view here.
     */
    public Map<String, SView> views = new HashMap<>();
    public SFormValue formValue;
    private static final String TAG = CardListCellViewHolder.class.getSimpleName();

    private OverlayItemView overlay;
    private List<Control> cellControls;
    private ExpandableAbsoluteLayout cellLayout;
    private SViewFactory viewFactory;
    private DatasourceItem item;

    public CardListCellViewHolder(SViewFactory viewFactory,
                                  List<Control> cellControls,
                                  int cellViewHeight,
                                  int cellViewWidth, CellViewBackgroundProvider backgroundProvider, ControlValueFormulasManager formulasManagerPrototype, View itemView) {
        super(backgroundProvider, itemView);
        this.viewFactory = viewFactory;
        this.cellControls = cellControls;
        // Each holder stores its own manager, built from the shared prototype and switched off, in
        // the inherited field that CellViewSViewListener later notifies.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
        formulasManager.setEnabled(false);
        this.formulasManager = formulasManager;
        // buildLayout must run first because it assigns overlay, which setupClickListeners
        // dereferences to find the edit and delete buttons.
        buildLayout(cellViewHeight, cellViewWidth);
        setupClickListeners();
    }

    private void buildLayout(int cellViewHeight, int cellViewWidth) {
        overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
        cellLayout = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.cell_layout);
        // The cell layout takes focus before any of its child views are offered it.
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        LayoutBuilder.buildLayout(cellControls, cellLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
            @Override
            public void onBuildStarted() {

            }

            @Override
            public boolean onPreCreated(Control control) {
                return FormPageAdapter.checkButtonOnAllowed(control);
            }

            @Override
            public void onViewCreated(Control control, SView view) {
                views.put(control.getControlId(), view);
            }

            @Override
            public void onBuildFinished() {

            }
        });
        // A non-positive height falls back to a fixed 150 pixels and a non-positive width to
        // MATCH_PARENT; for example 0 and -1 give 150 by MATCH_PARENT, while 200 and 300 are kept
        // as given.
        itemView.getLayoutParams().height =
                cellViewHeight <= 0 ?
                        150 :
                        cellViewHeight;
        itemView.getLayoutParams().width =
                cellViewWidth <= 0 ?
                        ViewGroup.LayoutParams.MATCH_PARENT :
                        cellViewWidth;
    }

    private void setupClickListeners() {

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inherited listener may still be null, and a click is then silently ignored;
                // the edit and delete handlers below follow the same rule.
                if (listener != null) {
                    listener.onClick(CardListCellViewHolder.this);
                }
            }
        });
        final View editButton = overlay.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditClick(CardListCellViewHolder.this);
                }
            }
        });

        final View deleteButton = overlay.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(CardListCellViewHolder.this);
                }
            }
        });
    }

    @Override
    public void setValues(SFormValue formValue, int position) {
        item = formValue.getDatasourceItem();
        // The background is looked up again on every bind from the position and item, so a
        // recycled holder never keeps the previous row's background.
        Drawable background = backgroundProvider.getBackground(position, item);
        ViewUtils.setBackgroundDrawable(itemView, background);
        this.formValue = formValue;
        for (Control control : cellControls) {
            SView view = views.get(control.getControlId());
            // The empty string marks a control without a field id, and such controls skip
            // replaceValue.
            String fieldId = "";
            if (control instanceof HasFieldId) {
                fieldId = ((HasFieldId) control).getFieldId().getId();
            }
            if (view != null) {
                SValue value = SValueFactory.createControlValue(control, item);
                if(value == null){
                    // When no value can be built, it is only logged: the view keeps whatever value
                    // it already showed and the form value gets no entry.
                    Log.e(TAG, "Datasource value for " + control.getControlId() + " is null");
                } else {
                    if (!fieldId.isEmpty()) {
                        replaceValue(value, fieldId);
                    }
                    view.setValue(value);
                    formValue.addControlValue(value);
                }
                // A new listener is attached on every bind, even when the value was null.
                view.setSViewListener(new CellViewSViewListener(this));
            }
        }
    }

    private void replaceValue(SValue value, String fieldId) {
        // Only the "Number" and "Brand" field ids are rewritten, and any other value passes
        // through unchanged; a Brand value is cast to SImageValue, and its text becomes the image
        // path.
        switch (fieldId) {
            case "Number":
                value.setTextValue(prepareCardNumber(value.getTextValue()));
                break;
            case "Brand":
                ((SImageValue)value).setPath(prepareCardBrand(value.getTextValue()));
                break;
        }
    }

    private String prepareCardNumber(String cardNumber) {
        // Keeps at most the last four characters, for example "1234567890123456" gives "**** ****
        // **** 3456"; Math.max stops the index going below zero, so "12" gives "**** **** ****
        // 12".
        String lastFourNumbers = cardNumber.substring(Math.max(0, cardNumber.length() - 4));
        return "**** **** **** " + lastFourNumbers;
    }

    private String prepareCardBrand(String cardBrand) {
        String URI_DRAWABLE = "drawable://";
        String s;
        // Six exact brand names each get their own fixed drawable URI, and any other text,
        // including a different spelling or case, gets the default one.
        switch (cardBrand) {
            case "American Express":
                s = URI_DRAWABLE + "2130837610";
                break;
            case "Discover":
                s = URI_DRAWABLE + "2130837612";
                break;
            case "JCB":
                s = URI_DRAWABLE + "2130837613";
                break;
            case "Diners Club":
                s = URI_DRAWABLE + "2130837611";
                break;
            case "Visa":
                s = URI_DRAWABLE + "2130837616";
                break;
            case "MasterCard":
                s = URI_DRAWABLE + "2130837614";
                break;
            default:
                s = URI_DRAWABLE + "2130837615";
                break;
        }
        return s;
    }

    @Override
    public void performCalculations() {
    }

    @Override
    public void setState(CellViewState state, boolean isChecked, CellViewAdapter.EditPermissions editPermissions) {
        // Null or NONE hides the whole overlay, and any other state shows it with its highlight
        // taken from showOverlay; TRANSPARENT_SELECTION, for instance, is visible but not
        // highlighted.
        if (state == null || state.equals(CellViewState.NONE)) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setHighlight(state.isShowOverlay());
            overlay.setVisibility(View.VISIBLE);
        }
    }

    private static class CellViewSViewListener implements SViewListener {
        /**
         * Held weakly so that this listener does not by itself keep the holder reachable; once the
         * holder is collected, value changes are dropped.
         */
        private WeakReference<CardListCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CardListCellViewHolder viewHolder) {
            viewHolderWeakReference = new WeakReference<CardListCellViewHolder>(viewHolder);
        }

        @Override
        public boolean wantReceive() {
            return true;
        }

        @Override
        public void onValueChanged(SView view) {
            if (viewHolderWeakReference.get() != null) {
                CardListCellViewHolder viewHolder = viewHolderWeakReference.get();
                SFormValue cellViewFormValue = viewHolder.formValue;
                // The changed value is stored in the bound form value first and only then passed
                // to the formula manager.
                cellViewFormValue.addControlValue(view.getValue());
                viewHolder.formulasManager.onValueUpdated(view.getValue());
            }
        }
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // Returning false leaves button clicks from the cell's views unhandled here.
        return false;
    }
}
