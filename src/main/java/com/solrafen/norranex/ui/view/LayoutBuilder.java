/*
 * Builds the views for a list of controls inside an ExpandableAbsoluteLayout and then wires labels
 * to the views they belong to. The listener drives the build: it is told when the build starts,
 * may veto each control before its view is made, gets each created view, and is told when the
 * build ends. Auto layout is switched off while views are added and back on afterwards. Linking
 * runs only after every view exists, because a label may appear later in the list than the view
 * that refers to it.
 */
package com.solrafen.norranex.ui.view;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.HasLinkedLabel;
import com.solrafen.norranex.ui.mvpView.SimpleLabelViewContract;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LayoutBuilder {

    private static final String TAG = LayoutBuilder.class.getSimpleName();

    public interface LayoutBuilderListener {
        void onBuildStarted();

        boolean onPreCreated(Control control);

        void onViewCreated(Control control, SView view);

        void onBuildFinished();
    }

    /**
     * A failure on one control is logged and that control is skipped, so the rest of the layout is
     * still built.
     */
    public static void buildLayout(List<Control> buttons, ExpandableAbsoluteLayout layout,
                                   final DatasourceItem item, boolean noLabelResize, SViewFactory viewFactory,
                                   LayoutBuilderListener listener) {
        List<SView> views = new ArrayList<SView>();
        if (listener != null) {
            listener.onBuildStarted();
        }
        // Turning auto layout off stops the layout from rearranging itself after every single
        // addView call.
        layout.disableAutoLayout();
        for (Control button : buttons) {
            // Views are only built when a listener is present
            if (listener != null) {
                try {
                    // A view is made only if the listener accepts the control and the control is
                    // not one that is kept off screen.
                    if (listener.onPreCreated(button) && !isInvisibleControl(button)) {
                        SView view = viewFactory.createView(button, item, noLabelResize);
                        if (view == null) {
                            Log.e(TAG, "Cannot create View");
                            continue;
                        }
                        Formula viewing = button.getViewingFormula();
                        // A control with a non-blank viewing formula starts hidden, or visible if
                        // the formula is inverted.
                        if (viewing != null && StringUtils.isNotBlank(viewing.getFormula())) {
                            view.setVisible(viewing.isInverted());
                        }
                        Formula enabling = button.getEnablingFormula();
                        // A control with a non-blank enabling formula starts enabled, or disabled
                        // if the formula is inverted.
                        if (enabling != null && StringUtils.isNotBlank(enabling.getFormula())) {
                            view.setViewEnabled(!enabling.isInverted());
                        }
                        boolean isAutoHeight = false;
                        // Only label views can report auto height; every other view is added with
                        // a fixed height.
                        if (view instanceof SimpleLabelViewContract) {
                            isAutoHeight = ((SimpleLabelViewContract) view).isAutoHeight();
                        }
                        layout.addView(view, button.isAutoMoveIfHidden(), isAutoHeight);
                        listener.onViewCreated(button, view);
                        views.add(view);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        layout.enableAutoLayout();
        // Link failures are logged here so that onBuildFinished is still called.
        try {
            linkViews(views);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        if (listener != null) {
            listener.onBuildFinished();
        }
    }

    /**
     * A RadioGroup never gets a view. A TableSelectionControl gets none only when its type is
     * INVISIBLE.
     */
    private static boolean isInvisibleControl(Control control) {
        boolean result = false;
        if (control instanceof RadioGroup) {
            result = true;
        }
        if (control instanceof TableSelectionControl && control.getControlType() == ControlType.INVISIBLE) {
            result = true;
        }
        return result;
    }

    /**
     * Each view that can hold a linked label is paired with the first built view whose control id
     * matches its control's linked id. The control is looked up in the global config by the view's
     * id.
     */
    private static void linkViews(List<SView> views) {
        for (SView view : views) {
            Control control = NorranexApplication.getConfig().getControlById(view.getControlId());
            if (view instanceof HasLinkedLabel && StringUtils.isNotBlank(control.getLinkedControlId())) {
                for (SView view2 : views) {
                    if (view2.getControlId().equals(control.getLinkedControlId())) {
                        ((HasLinkedLabel) view).setLinkedLabel(view2);
                        break;
                    }
                }
            }
        }
    }
}
