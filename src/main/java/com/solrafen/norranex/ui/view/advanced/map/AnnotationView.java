/*
 * Builds and fills the content of one map annotation bubble from a list of configured controls.
 * The constructor lays out one view per control in the annotation layer, records each view under
 * its control id, and sizes the layer. setValues then pushes a datasource item's values into those
 * views and runs formula recalculation. The three inner listeners are what the formulas manager
 * calls back into to apply recalculated values, enabled state and visibility; they share the
 * id-to-view map and the current form value. Clicks on clickable views go, with the current form
 * value, to the registered Listener.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.chart.SChartsView;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationView implements SButtonListener {
    private static final String TAG = AnnotationView.class.getSimpleName();

    /**
     * Root view of the bubble; setOrientation gives it the annotation background and matching
     * padding.
     */
    private View view;
    private MapAnnotationDrawable annotationDrawable;
    private ExpandableAbsoluteLayout containerLayout;
    /**
     * Filled only through onViewCreated during buildViews, keyed by control id, so if two controls
     * share an id only the view created last is kept.
     */
    private Map<String, SView> views = new HashMap<String, SView>();
    private List<Control> annotationControls;
    private Listener listener;
    private ControlValueFormulasManager formulasManager;
    /**
     * Set by setValues; click listeners are registered only there, so onSButtonClick never runs
     * before this has a value.
     */
    private SFormValue formValue;

    public AnnotationView(List<Control> annotationControls, SViewFactory viewFactory, View annotationView,
                          MapAnnotationDrawable annotationDrawable, int viewWidth, int viewHeight) {
        this.annotationControls = annotationControls;
        view = annotationView;
        this.annotationDrawable = annotationDrawable;
        // The cast requires the view with this id to be an ExpandableAbsoluteLayout, otherwise a
        // ClassCastException is thrown here.
        containerLayout = (ExpandableAbsoluteLayout) view.findViewById(R.id.map_annotation_layer);
        buildViews(viewFactory);
        setContainerLayoutParams(viewWidth, viewHeight);
        // Starts with a fresh SFormValue; performCalculations swaps in the value given to
        // setValues before any recalculation runs.
        formulasManager = new ControlValueFormulasManager(annotationControls, new SFormValue(""));
    }

    public View getView() {
        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Lets LayoutBuilder create the child views; the only work done here is capturing each created
     * view in the views map.
     */
    private void buildViews(SViewFactory viewFactory) {
        LayoutBuilder.buildLayout(annotationControls, containerLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {

            @Override
            public void onBuildStarted() {
            }

            @Override
            public boolean onPreCreated(Control control) {
                // Returning true for every control lets each configured control go on to view
                // creation.
                return true;
            }

            @Override
            public void onViewCreated(Control control, SView view) {
                views.put(control.getControlId(), view);
            }

            @Override
            public void onBuildFinished() {
            }
        });
    }

    /**
     * Writes into the layout's existing params in place, so the layout must already have params
     * from inflation.
     */
    private void setContainerLayoutParams(int cellViewWidth, int cellViewHeight) {
        containerLayout.getLayoutParams().height = cellViewHeight;
        containerLayout.getLayoutParams().width = cellViewWidth;
    }

    /**
     * Sets each control's view from the form value's datasource item and adds the resulting value
     * to the form value, then refreshes views and reruns all formulas so derived values match the
     * new item.
     */
    public void setValues(SFormValue formValue) {
        this.formValue = formValue;
        for (Control control : annotationControls) {
            SView view = views.get(control.getControlId());
            if (view != null) {
                DatasourceItem item = formValue.getDatasourceItem();
                SValue value = SValueFactory.createControlValue(control, item);
                // A control with no datasource value keeps its previous view content and gets no
                // entry in the form value, so formulas see no value for it.
                if (value == null) {
                    Log.e(TAG, "Datasource value for " + control.getControlId() + " is null");
                } else {
                    view.setValue(value);
                    formValue.addControlValue(value);
                }
                // Click listeners are attached here rather than at build time, so clicks are only
                // forwarded once a form value exists.
                if (view instanceof SClickable) {
                    ((SClickable) view).setSButtonClickListener(this);
                }
                if (view instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                }
                if (view instanceof SChartsView) {
                    ((SChartsView) view).refresh();
                }
            }
        }
        // A second pass over every built view, not just those matched above, so any Refreshable
        // view updates after all values are set.
        for (SView sView : views.values()) {
            if (sView instanceof Refreshable) {
                ((Refreshable) sView).refresh();
            }
        }
        // Runs last so formulas read the values added to formValue in the loop above.
        performCalculations();
    }

    /**
     * New listeners are made on each call so they capture the current formValue instead of one
     * from an earlier setValues.
     */
    private void performCalculations() {
        formulasManager.setFormValue(formValue);
        formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(formValue, formulasManager, views));
        formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(formValue, views));
        formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(views));
        // The manager is switched off only around recalculateAll and left enabled afterwards for
        // later value updates.
        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(true);
    }

    /**
     * Padding is read after the drawable's orientation is set, so the content insets match the
     * shape for that orientation.
     */
    public void setOrientation(int orientation) {
        annotationDrawable.setOrientation(orientation);
        ViewUtils.setBackgroundDrawable(view, annotationDrawable);
        Rect padding = annotationDrawable.getPadding();
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // With no listener the click is still reported as handled by returning true.
        if (listener != null) {
            listener.onViewClick(view, formValue);
        }
        return true;
    }

    /**
     * Copies a recalculated text into the form value, into the control's existing value or a new
     * one with that id, marks it non-empty, tells the manager so dependent formulas can react, and
     * shows it in the view.
     */
    private class ValueRecalculatedListener implements ControlValueFormulasManager.OnValueRecalculatedListener {

        private final SFormValue annotationFormValue;
        private final ControlValueFormulasManager formulasManager;
        private final Map<String, SView> annotationViews;

        public ValueRecalculatedListener(SFormValue annotationFormValue, ControlValueFormulasManager formulasManager, Map<String, SView> annotationViews) {
            this.annotationFormValue = annotationFormValue;
            this.formulasManager = formulasManager;
            this.annotationViews = annotationViews;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            SValue updatedValue = annotationFormValue.getValueByControlId(controlId);
            if (updatedValue == null) {
                updatedValue = SValue.createEmpty();
                updatedValue.setControlId(controlId);
            }
            updatedValue.setTextValue(value.getTextValue());
            updatedValue.setEmpty(false);
            annotationFormValue.addControlValue(updatedValue);

            formulasManager.onValueUpdated(updatedValue);
            // Requires every recalculated control id to have a view in the map; the lookup result
            // is used without a null check.
            annotationViews.get(controlId).setValue(updatedValue);
        }
    }

    /**
     * Sets a value's enabled flag to the formula result combined with the view's visibility, while
     * the view itself gets the raw result; for example enabled true on a hidden view leaves the
     * value disabled but the view enabled.
     */
    private class EnableRecalculatedListener implements ControlValueFormulasManager.OnEnableRecalculatedListener {

        private final SFormValue annotationFormValue;
        private final Map<String, SView> annotationViews;

        public EnableRecalculatedListener(SFormValue annotationFormValue, Map<String, SView> annotationViews) {
            this.annotationFormValue = annotationFormValue;
            this.annotationViews = annotationViews;
        }

        @Override
        public void enableRecalculated(String controlId, boolean enabled) {
            SValue updatedValue = annotationFormValue.getValueByControlId(controlId);
            SView view = annotationViews.get(controlId);
            // A control without a view counts as visible, so its value takes the formula result
            // unchanged.
            boolean isViewVisible = true;
            if (view != null) {
                isViewVisible = view.isVisible();
            }
            if (updatedValue != null) {
                updatedValue.setEnabled(enabled && isViewVisible);
            }
            if (view != null) {
                view.setViewEnabled(enabled);
            }
        }
    }

    /**
     * Applies a recalculated visibility to the control's view; ids without a view are ignored.
     */
    private class ShowRecalculatedListener implements ControlValueFormulasManager.OnShowRecalculatedListener {

        private final Map<String, SView> annotationViews;

        public ShowRecalculatedListener(Map<String, SView> annotationViews) {
            this.annotationViews = annotationViews;
        }

        @Override
        public void showRecalculated(String controlId, boolean isVisible) {
            SView view = annotationViews.get(controlId);
            if (view != null) {
                view.setVisible(isVisible);
            }

        }
    }


    /**
     * Implemented by the owner of the bubble to receive the clicked view together with the form
     * value last passed to setValues.
     */
    interface Listener {
        void onViewClick(SView view, SFormValue formValue);
    }
}
