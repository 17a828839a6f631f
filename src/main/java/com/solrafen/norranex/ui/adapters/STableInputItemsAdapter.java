/*
 * Supplies the rows of a table-input list, one per SFormValue, each drawn through a view holder.
 * getView inflates a row sized from the table control's cell height, then picks CustomItemView
 * when the table control defines cell controls and SimpleItemView otherwise. Each holder stores
 * its bound value and position; delete clicks remove that index from both the adapter's list and
 * the table view's value, and edit clicks open a cloned value in an edit form. On every bind,
 * formula managers recalculate the row and their listeners write results back into the row's
 * SFormValue before refreshing text or cell views. Rows appear only after setValues.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.DrawableUtils;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SImageView;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.TableInputItemView;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;
import com.solrafen.norranex.values.SVideoValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class STableInputItemsAdapter extends BaseAdapter {

    /**
     * Shared by the nested static classes for their log lines as well.
     */
    private static final String TAG = STableInputItemsAdapter.class.getName();

    private final Context context;

    /**
     * Replaced by the constructor argument and by setSViewListener, then read on each edit click
     * through wantReceive.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * The list given to setValues is kept as is, so remove changes the caller's list; null until
     * setValues, which makes the count zero.
     */
    private List<SFormValue> values;

    /**
     * One factory serves every CustomItemView this adapter creates.
     */
    private final SViewFactory viewFactory;

    /**
     * Applied with setEnabled to every view getView returns, the empty placeholder included; the
     * setter does not notify, so rows already shown change only when getView runs for them again.
     */
    private boolean viewsAreEnabled = true;

    private STableInputView tableInputView;
    private TableInput tableInputControl;

    public STableInputItemsAdapter(final Context context, final STableInputView tableInputView,
                                   final SViewListener sViewListener) {
        Log.d(TAG, "Create table input adapter");

        Config config = NorranexApplication.getConfig();
        // The control is looked up once by the view's id and cast to TableInput, so its cell
        // height, frame and controls are read from this single instance afterwards.
        tableInputControl = (TableInput) config.getControlById(tableInputView.getControlId());

        this.context = context;
        this.sViewListener = sViewListener;
        this.tableInputView = tableInputView;
        this.viewFactory = new SViewFactory(context, NewNorranexRequestor.getSharedInstance());
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Keeps separate recycle pools for even and odd rows, so position 5 (type 1) only reuses a
        // view from another odd row.
        return position % 2;
    }

    @Override
    public int getCount() {
        return values == null ? 0 : values.size();
    }

    @Override
    public SFormValue getItem(final int position) {
        return values == null ? null : values.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        final SFormValue element = getItem(position);

        // A null entry inside the list gets a freshly inflated placeholder with no holder
        // attached.
        if (element == null) {
            convertView = inflater.inflate(R.layout.empty_layout, parent, false);
        } else {
            final ItemViewHolder viewHolder;
            if (convertView != null) {
                Log.d(TAG, "Get existing viewholder for position: " + position);
                // The holder was stored under key -2 when the row view was first built, further
                // down in this method.
                viewHolder = (ItemViewHolder) convertView.getTag(-2);
            } else {
                Log.d(TAG, "Create viewholder for position: " + position);
                final TableInputItemView view = TableInputItemView.inflate(parent);
                // apply height for new view
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A cell height of -1 means unset; otherwise it is scaled, e.g. 40 with scale 1.5
                // gives 60 px, while the frame height fallback is used without scaling.
                int cellHeight = tableInputControl.getCellHeight();
                if(cellHeight != -1) {
                    layoutParams.height = (int) (cellHeight * NorranexApplication.getConfig().getScale());
                } else {
                    layoutParams.height = (int) tableInputControl.getFrame().getHeight();
                }
                view.setLayoutParams(layoutParams);


                List<Control> cellControls = tableInputControl.getCellControls();
                // simple explanation: if cell controls exists - use custom item view,
                // otherwise just display formValue.toString()
                if (cellControls != null) {
                    // Cell views are built once here in the holder's constructor and only refilled
                    // on later binds.
                    viewHolder = new CustomItemView(view, viewFactory, tableInputControl, cellControls);
                } else {
                    // The detail controls are passed so the holder can recalculate formulas before
                    // building its text.
                    viewHolder = new SimpleItemView(view, tableInputControl, tableInputControl.getControls());
                }
            }
            final SFormValue itemValue = getItem(position);
            // Rebinding on every call makes a recycled holder show and act on the current row and
            // position.
            viewHolder.bind(itemValue, position);
            // Listeners are set on every call; the position comes from the holder at click time,
            // not from this method's argument.
            viewHolder.setOnDeleteListener(new ItemViewHolder.OnDeleteListener() {
                @Override
                public void onDelete(int position) {
                    // The same index is removed from the adapter list and from the table value, so
                    // both must list rows in the same order.
                    STableInputItemsAdapter.this.remove(position);
                    STableInputValue value = tableInputView.getValue();

                    value.remove(position);
                    tableInputView.setValue(value);

                    // The user-input listener may be absent, so it is checked before being told of
                    // the deletion.
                    if (tableInputView.getUserInputListener() != null)
                        tableInputView.getUserInputListener().onUserInput();

                }
            });
            viewHolder.setOnEditListener(new ItemViewHolder.OnEditListener() {
                @Override
                public void onEdit(SFormValue formValue, int position) {

                    // The value change is reported before the null check, so an edit click on a
                    // row without a value still notifies the listener.
                    if (sViewListener.wantReceive()) {
                        sViewListener.onValueChanged(tableInputView);
                    }

                    if (formValue == null) {
                        return;
                    }

                    // The edit form works on a copy, so the row changes only when a result comes
                    // back; the parent link is set on the copy explicitly.
                    SFormValue copyValue = formValue.clone(formValue.getControlId());
                    copyValue.setParentValue(formValue.getParentValue());

                    // The table id and row position let the returned result be matched to this
                    // table and row; the table id is stored under two keys.
                    Bundle arguments = new Bundle();
                    arguments.putString("table_id", tableInputView.getControlId());
                    arguments.putInt("position", position);
                    arguments.putString("parentControlId", tableInputView.getControlId());

                    NorranexApplication.getFormManager().pushFormForResult(copyValue,
                            FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, arguments);
                }
            });
            convertView = viewHolder.getItemView();
            // The tag lets a later getView that receives this view as convertView recover the
            // holder.
            convertView.setTag(-2, viewHolder);
        }
        convertView.setEnabled(isViewsAreEnabled());

        return convertView;
    }

    public boolean isViewsAreEnabled() {
        return viewsAreEnabled;
    }

    public void setViewsAreEnabled(boolean viewsAreEnabled) {
        this.viewsAreEnabled = viewsAreEnabled;
    }

    private void remove(final int position) {
        // An index at or past the list size is ignored.
        if (values != null && position < values.size()) {
            values.remove(position);
        }
    }

    /**
     * Holds one row's view, its bound value and position, and the delete and edit callbacks;
     * subclasses override bind to draw the row after calling super.
     */
    public static abstract class ItemViewHolder {

        /**
         * Computed once when the class loads, from the config's initial text size times scale,
         * e.g. 14 × 2 gives 28 px.
         */
        protected static final int fontSize;

        private TableInput tableControl;

        protected SFormValue formValue;

        protected int position;

        private final ImageView editButton;

        private final ImageView deleteButton;

        protected TableInputItemView itemView;

        private OnDeleteListener onDeleteListener;

        private OnEditListener onEditListener;

        protected final TextView textView;

        protected final ExpandableAbsoluteLayout expandableAbsoluteLayout;

        static {
            Config config = NorranexApplication.getConfig();
            fontSize = (int) (config.getInitTextSize() * config.getScale());
        }

        public interface OnEditListener {

            void onEdit(SFormValue formValue, int position);
        }

        public interface OnDeleteListener {
            void onDelete(int position);
        }

        public ItemViewHolder(TableInputItemView itemView, TableInput tableControl) {
            this.itemView = itemView;
            this.tableControl = tableControl;
            deleteButton = itemView.getDeleteButton();
            // Both click handlers read the position and value when clicked, so they follow any
            // rebinding of a recycled holder.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteListener != null)
                        onDeleteListener.onDelete(getPosition());
                }
            });

            editButton = itemView.getEditButton();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEditListener != null) {
                        onEditListener.onEdit(getFormValue(), getPosition());
                    }
                }
            });

            textView = itemView.getTextView();
            expandableAbsoluteLayout = itemView.getExpandableAbsoluteLayout();
        }

        /**
         * Only stores state; subclass overrides call this first so getFormValue and getPosition
         * are current while they render.
         */
        public void bind(SFormValue formValue, int position) {
            this.formValue = formValue;
            this.position = position;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }

        protected int getPosition() {
            return position;
        }

        protected TableInput getTableControl() {
            return tableControl;
        }

        public ViewGroup getItemView() {
            return itemView;
        }

        public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
            this.onDeleteListener = onDeleteListener;
        }

        public void setOnEditListener(OnEditListener onEditListener) {
            this.onEditListener = onEditListener;
        }

    }

    /**
     * Shows a row as its value's text plus at most one photo.
     */
    public static class SimpleItemView extends ItemViewHolder {

        private ImageView imgItemPhoto;

        private List<Control> controls;

        public SimpleItemView(TableInputItemView itemView, TableInput tableControl, List<Control> controls) {
            super(itemView, tableControl);
            this.controls = controls;
            init();
        }

        private void init() {
            imgItemPhoto = itemView.getPhotoView();
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(StylingUtils.getAppTypeFace());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            // Hidden because this holder builds no cell views.
            expandableAbsoluteLayout.setVisibility(View.GONE);
        }

        private void updateText() {
            // Called after every recalculation so the text follows the latest field values.
            textView.setText(formValue.toString());
        }

        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);

            List<String> photoUrls = new ArrayList<>();
            // Keeps only non-blank image paths whose control in the config is a FormInput; with
            // two such images only the first is displayed.
            for (SValue sValue : formValue.getValues()) {
                if (sValue instanceof SImageValue) {
                    SImageValue sImageValue = (SImageValue) sValue;
                    String path = sImageValue.getPath();
                    Control button = NorranexApplication.getConfig().getControlById(sValue.getControlId());
                    if (StringUtils.isNotBlank(path) && button instanceof FormInput) {
                        photoUrls.add(path);
                    }
                }
            }

            if (photoUrls.isEmpty()) {
                // Hiding the photo view matters for a recycled holder that showed a photo for its
                // previous row.
                imgItemPhoto.setVisibility(View.GONE);
            } else {
                imgItemPhoto.setVisibility(View.VISIBLE);
                DisplayImageOptions options = DrawableUtils.getDisplayOptions(false);
                final String photoUrl = photoUrls.get(0);
                ImageLoader.getInstance().displayImage(photoUrl, imgItemPhoto, options);
            }

            // Results from this manager are written into formValue by the listener and then redraw
            // the text.
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls,
                    formValue);
            formulasManager.setNotRecalculateParent(true);
            formulasManager.setEnabled(true);
            formulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(formValue,
                    formulasManager) {
                @Override
                protected void update(String controlId, SValue sValue) {
                    updateText();
                }
            });

            formulasManager.recalculateAll();

            // Also covers rows where no recalculated value reaches the listener.
            updateText();
        }
    }

    /**
     * Shows a row as a set of cell views laid out from the table's cell controls, each fed from a
     * linked detail value.
     */
    private static class CustomItemView extends ItemViewHolder {

        /**
         * Shared across holders; each bind takes newDrawable from the constant state so every row
         * gets its own drawable instance.
         */
        private static final ColorDrawable firstGradientDrawable = new ColorDrawable(NorranexApplication.getAppTheme().getListBackgroundColor());
        private static final ColorDrawable secondGradientDrawable = new ColorDrawable(NorranexApplication.getAppTheme().getListAltBackgroundColor());

        private List<Control> cellControls;
        private SViewFactory viewFactory;
        /**
         * Keyed by cell control id and filled once by init.
         */
        private final Map<String, SView> cellViews = new HashMap<String, SView>();

        /**
         * Recalculates the table's detail controls and pushes changed values into linked cell
         * views.
         */
        private ControlValueFormulasManager detailViewFormulasManager;
        /**
         * Recalculates the cell controls and writes their results into the row value through
         * RecalculateListener.
         */
        private ControlValueFormulasManager cellViewFormulasManager;

        public CustomItemView(TableInputItemView itemView, SViewFactory viewFactory,
                              TableInput tableControl, List<Control> cellControls) {
            super(itemView, tableControl);
            this.cellControls = cellControls;
            this.viewFactory = viewFactory;

            init();
        }

        @Override
        public void bind(SFormValue formValue, int position) {
            super.bind(formValue, position);

            // Even positions get the list background, odd ones the alternate, e.g. position 4
            // first and position 3 second.
            if (position % 2 == 0)
                ViewUtils.setBackgroundDrawable(itemView,firstGradientDrawable.getConstantState().newDrawable());
            else
                ViewUtils.setBackgroundDrawable(itemView,secondGradientDrawable.getConstantState().newDrawable());

            // Disabling and detaching the previous row's managers stops them from updating views
            // now bound to another row.
            clearFormulasManager(detailViewFormulasManager);
            clearFormulasManager(cellViewFormulasManager);

            detailViewFormulasManager = new ControlValueFormulasManager(getTableControl().getControls(),
                    formValue);
            detailViewFormulasManager.setNotRecalculateParent(true);
            detailViewFormulasManager.setEnabled(true);
            detailViewFormulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(
                    formValue, detailViewFormulasManager) {
                @Override
                protected void update(String controlId, SValue value) {
                    updateCellViewFromDetail(controlId, value);
                }
            });
            detailViewFormulasManager.recalculateAll();

            cellViewFormulasManager = new ControlValueFormulasManager(cellControls,
                    formValue);
            cellViewFormulasManager.setNotRecalculateParent(true);
            RecalculateListener listener = new RecalculateListener(formValue);
            cellViewFormulasManager.setValueRecalculatedListener(listener);
            cellViewFormulasManager.recalculateAll();

            // The listener holds the same formValue object, now carrying the cell managers'
            // written results.
            SFormValue recalculatedFormValue = listener.getFormValue();

            for (Control control: cellControls) {
                SView sView = cellViews.get(control.getControlId());
                // Cell controls without a built view are skipped.
                if (sView != null) {
                    String tableInputId = control.getTableInputId();
                    SValue detailViewValue;
                    if (tableInputId == null || "_dontuse_".equals(tableInputId)) {
                        // if no data source or "don't use" data source is selected - create empty value
                        detailViewValue = SValueFactory.createControlValue(control, null);
                    } else {
                        // otherwise search value in form
                        detailViewValue = recalculatedFormValue.getValueByControlId(tableInputId);
                    }
                    // A source id with no value in the row leaves that cell view unchanged.
                    if (detailViewValue != null) {
                        SValue cellViewValue = createCellViewValue(detailViewValue, sView);
                        sView.setValue(cellViewValue);
                    }
                }
            }

        }

        /**
         * Adapts a detail value to the cell view that shows it and returns the value to set on
         * that view.
         */
        private SValue createCellViewValue(SValue detailViewValue, SView view) {
            SValue value;
            // A video shown in an image view becomes an image value holding the thumbnail, marked
            // empty when the thumbnail path is blank.
            if (detailViewValue instanceof SVideoValue && view instanceof SImageView) {
                SImageValue imageValue = new SImageValue(detailViewValue.getControlId());
                value = imageValue;
                imageValue.setPath(((SVideoValue) detailViewValue).getThumbnail());
                imageValue.setEnabled(detailViewValue.isEnabled());
                imageValue.setEmpty(StringUtils.isBlank(imageValue.getPath()));
            } else {
                // The generated map URL is set on the detail value itself, so it stays on the
                // row's value after this call.
                if (detailViewValue instanceof SLocationValue && view instanceof SImageView
                        && StringUtils.isEmpty(((SLocationValue) detailViewValue).getPath())) {
                    // if detail control is SLocationValue - generate image url
                    ((SLocationValue) detailViewValue).setPath(LocationUtils.getMapImageUrl((SLocationValue) detailViewValue));
                }
                value = detailViewValue.clone(detailViewValue.getControlId());
            }
            return value;
        }

        private void init() {
            cellViews.clear();
            // Every control is accepted by onPreCreated, and each created view is recorded by
            // control id for later binds.
            LayoutBuilder.buildLayout(cellControls, expandableAbsoluteLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public void onBuildStarted() {

                }

                @Override
                public boolean onPreCreated(Control control) {
                    return true;
                }

                @Override
                public void onViewCreated(Control control, SView view) {
                    cellViews.put(control.getControlId(), view);
                }

                @Override
                public void onBuildFinished() {

                }
            });
            // Text is hidden because cell views take its place.
            textView.setVisibility(View.GONE);
            itemView.requestLayout();
        }

        /**
         * Looks for cell controls whose data source is the given detail control; the loop stops at
         * the first match, so only one linked cell is updated per call.
         */
        private void updateCellViewFromDetail(String detailViewControlId, SValue detailViewValue) {
            for (Control cellControl : cellControls) {
                String linkedDetailConrtolId = cellControl.getTableInputId();
                if (!detailViewControlId.equals(linkedDetailConrtolId)) {
                    continue;
                }
                SView view = cellViews.get(cellControl.getControlId());
                if (view != null) {
                    SValue cellViewValue = createCellViewValue(detailViewValue, view);
                    view.setValue(cellViewValue);
                }
                break;
            }
        }

        /**
         * Null-safe because both managers are null before the first bind.
         */
        private void clearFormulasManager(ControlValueFormulasManager formulasManager) {
            if (formulasManager != null) {
                Log.d(TAG, "Destroy formulas manager");
                formulasManager.setEnabled(false);
                formulasManager.setValueRecalculatedListener(null);
            }
        }

    }

    public void setSViewListener(final SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    public void setValues(List<SFormValue> values) {
        // Notifying makes the list call getCount and getView again for the new rows.
        this.values = values;
        notifyDataSetChanged();
    }

    /**
     * Copies recalculated cell results into the row's form value.
     */
    private static class RecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private RecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            // An existing value only takes the new text; for an unknown id the incoming value
            // object itself is used. Both paths copy the empty flag and add the value to the form.
            SValue sValue = formValue.getValueByControlId(controlId);
            if (sValue != null) {
                sValue.setTextValue(value.getTextValue());
            } else {
                sValue = value;
            }
            sValue.setEmpty(value.isEmpty());
            formValue.addControlValue(sValue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }
    }

    /**
     * Copies recalculated detail results into values already in the row, then lets the subclass
     * redraw.
     */
    private static abstract class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {

        private SFormValue formValue;

        private ControlValueFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            // Only values already in the form are updated; an unknown id is logged and dropped.
            SValue sValue = formValue.getValueByControlId(controlId);
            if (sValue != null) {
                sValue.setTextValue(value.getTextValue());
                sValue.setEmpty(value.isEmpty());
                // The stored value, not the incoming one, goes to update and then back to the
                // manager through onValueUpdated.
                update(sValue.getControlId(), sValue);
                formulasManager.onValueUpdated(sValue);
            } else {
                Log.e(TAG, "SValue for recalculated control is null: " + controlId + " = " + value);
            }
        }

        protected abstract void update(String controlId, SValue value);
    }

}
