/*
 * Submits the form that contains a submit button. In general mode the form's normal submission
 * runs. Otherwise, and only for a UniversalForm, a single submitByDatasource action is built from
 * the button's custom command and the data source of the form's parent control, and the form is
 * submitted with that action list instead. Parents that are not a FormView do nothing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.form.FormView;

import java.util.ArrayList;
import java.util.List;

public class SubmitButtonListener implements Executor {

    private SubmitButton control;
    private View parentView;

    public SubmitButtonListener(SubmitButton control, View parentView) {
        this.control = control;
        this.parentView = parentView;
    }

    @Override
    public void execute() {

        if(parentView instanceof FormView) {

            FormView formView = (FormView) parentView;
            if (control.isGeneralMode()) {

                formView.formSubmit();
            } else {
                if (formView.getControl() instanceof UniversalForm) {
                    UniversalForm form = (UniversalForm) formView.getControl();
                    // Remains -1 when the parent control is not an AdvancedControl or is not
                    // found, so the action then carries -1 as its data source id.
                    int datasourceId = -1;
                    String parentControlId = formView.getParentControlId();
                    Config config = NorranexApplication.getConfig();
                    // This local shadows the field, which is why the button's custom command below
                    // is read through this.control.
                    Control control = config.getControlById(parentControlId);
                    if (control instanceof AdvancedControl) {
                        datasourceId = ((AdvancedControl) control).getDataSourceId();
                    }
                    List<FormAction> newActions = new ArrayList<FormAction>();
                    FormAction customAction = new FormAction("submitByDatasource");
                    customAction.setCommand(this.control.getCustomCommand());
                    customAction.setDataSourceId(datasourceId);
                    newActions.add(customAction);
                    formView.formSubmit(newActions);
                }
            }
        }

    }
}
