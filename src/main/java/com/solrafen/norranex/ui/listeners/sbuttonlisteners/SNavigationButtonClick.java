/*
 * Handles a navigation button click by working out which control to open, then either scrolling
 * the current form to it or pushing a new form. Advanced controls, PDF form controls and
 * full-screen browser buttons are replaced by the id of the control that directly contains them in
 * the tab tree, if such a parent is found. When the target is the referenced control itself and is
 * not a container, it is treated as an anchor in parentFormView. Otherwise a form is pushed, and
 * the current form's data is saved first when the target has pages and a parent form exists. Two
 * findControlParent overloads search the configuration: one over all tabs, and one recursively
 * below a given root.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SNavigationButtonClick implements Executor {

    private static final String TAG = SNavigationButtonClick.class.getSimpleName();

    private Context context;
    private NavigationButton navigationButton;
    /**
     * May be null; anchor navigation then does nothing, and a target with pages is pushed without
     * saving form data first.
     */
    private FormView parentFormView;

    public SNavigationButtonClick(Context context, NavigationButton navigationButton, FormView parentFormView) {
        this.context = context;
        this.navigationButton = navigationButton;
        this.parentFormView = parentFormView;
    }

    @Override
    public void execute() {
        Config config = NorranexApplication.getConfig();
        String referControlId = navigationButton.getReferControlId();
        // This is empty when the referenced control is missing from the config; the error is
        // already logged, so the return below is silent.
        final String controlIdToOpen = getControlIdToOpen(referControlId);

        if (StringUtils.isEmpty(controlIdToOpen)) {
            return;
        }

        Control button = config.getControlById(controlIdToOpen);
        // The resolved id can be a parent id rather than the referenced one, so it is looked up
        // again.
        if (button == null) {
            Toast.makeText(context, "Control not found", Toast.LENGTH_LONG).show();
        } else {
            // A plain (non-container) target is scrolled to inside the current form instead of being opened
            boolean anchorMode = false;
            // Anchor mode applies only when no parent was substituted, that is when the resolved
            // id still equals the referenced id.
            if (controlIdToOpen.equals(referControlId) && !isContainer(button)) {
                anchorMode = true;
            }
            if (anchorMode) {
                if (parentFormView != null) {
                    // Passing true lets the search descend into pages and detail views, and the
                    // scroll happens only when the control found directly holding the target is
                    // this form itself.
                    String parentId = findControlParent(parentFormView.getControl(), controlIdToOpen, true);
                    if (parentFormView.getControlId().equals(parentId)) {
                        parentFormView.navigateToControl(controlIdToOpen);
                    }
                }
            } else {
                if (!button.getPages().isEmpty() && parentFormView != null) {
                    // The push is placed in the save callback so that it runs after the current
                    // form's data has been handled.
                    parentFormView.saveFormData(new Executor() {
                        @Override
                        public void execute() {
                            SFormValue value = new SFormValue(controlIdToOpen);
                            value.setDatasourceItem(DatasourceItem.createEmpty());
                            NorranexApplication.getFormManager().pushForm(value, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
                        }
                    }, false);
                } else {
                    SFormValue value;
                    // A target with pages is opened under its own id; otherwise the form is pushed
                    // under the navigation button's id, and the resolved control is attached to
                    // the button first.
                    if (!button.getPages().isEmpty()) {
                        value = new SFormValue(controlIdToOpen);
                    } else {
                        value = new SFormValue(navigationButton.getControlId());
                    }
                    value.setDatasourceItem(DatasourceItem.createEmpty());
                    navigationButton.setControl(button);
                    NorranexApplication.getFormManager().pushForm(value, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
                }
            }
        }
    }

    private boolean isContainer(Control button) {
        List<NorranexPage> pages = button.getPages();
        // A FormInput never counts as a container; any other control counts if it has child
        // controls, is flagged as a container, or has a non-empty page list.
        return !(button instanceof FormInput) &&
                ((button.getControls() != null && !button.getControls().isEmpty() || (button.isControlContainer() || (pages != null && !pages.isEmpty()))));
    }

    /**
     * Depth-first search that returns the id of the control directly holding childId; the first
     * match in list order wins, and it returns null when there is none.
     */
    private String findControlParent(Control root, String childId, boolean insideForms) {
        List<Control> childs = root.getControls();
        // Only when insideForms is set and root has no direct children, an advanced control is
        // swapped for its detail view control, and the children are then gathered from all of
        // root's pages. For example, for a list whose detail view D has a page holding X, the id
        // returned is D's, not the list's.
        if ((childs == null || childs.isEmpty()) && insideForms) {
            if (root instanceof AdvancedControl && StringUtils.isNotEmpty(((AdvancedControl) root).getDetailViewControlId())) {
                String controlId = ((AdvancedControl) root).getDetailViewControlId();
                root = NorranexApplication.getConfig().getControlById(controlId);
                if (root == null) {
                    Log.e(TAG, "Can not find controlId - " + controlId);
                    return null;
                }
            }

            if (root.getPages() != null && !root.getPages().isEmpty()) {
                childs = new ArrayList<Control>();
                for (NorranexPage page : root.getPages()) {
                    childs.addAll(page.getControls());
                }
            }
        }

        if (childs != null && !childs.isEmpty()) {
            for (Control child : childs) {
                if (child.getControlId().equals(childId)) {
                    return root.getControlId();
                }
                // The recursion passes insideForms on, so nested detail views and pages are
                // searched the same way.
                String s = findControlParent(child, childId, insideForms);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    private String getControlIdToOpen(String requestedControlId) {
        String controlIdToOpen = requestedControlId;
        Config config = NorranexApplication.getConfig();
        Control control = config.getControlById(requestedControlId);
        if (control == null) {
            controlIdToOpen = "";
            Log.e(TAG, "Trying navigate to control with id " + requestedControlId + ". Control is not found in config");
        } else if (control instanceof AdvancedControl || PdfFormControl.isPdfFormControl(control) || isFullscreenBrowserButton(control)) {
            String parent = findControlParent(requestedControlId, false);
            if (parent != null) {
                return parent;
            }
        }
        return controlIdToOpen;
    }

    private boolean isFullscreenBrowserButton(Control control) {
        return control instanceof BrowserButton && ControlType.FULL_SCREEN.equals(control.getControlType());
    }

    private String findControlParent(String requestedControlId, boolean insideForms) {
        String controlIdToOpen = null;
        Config config = NorranexApplication.getConfig();

        List<Control> tabs = config.getTabs();
        // Tabs are searched in config order, and the first tab whose subtree holds the control
        // decides the result; pages and detail views are not entered, because insideForms is false
        // here.
        for (Control tab : tabs) {
            String condition = findControlParent(tab, requestedControlId, insideForms);
            if (condition != null) {
                return condition;
            }
        }
        return controlIdToOpen;
    }

}
