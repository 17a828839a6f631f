/*
 * Prepares a FormView from the fragment's argument bundle in two steps. initFormView picks the
 * value (the form manager's current value if it belongs to the argument control id, else a fresh
 * one), sets its mode, then gives the view its control, type, parent control id and value.
 * applyBehaviourToForm then builds a FormBehaviourConfig from the navigation arguments and that
 * value's mode, and tells the view to perform it. It reads the value initFormView set, so it is
 * meant to run after it.
 */
package com.solrafen.norranex.ui.fragments;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.form.FormBehaviourConfig;
import com.solrafen.norranex.ui.view.form.FormResult;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

class FormFragmentHelper {

    private static final String TAG = FormFragmentHelper.class.getSimpleName();

    /**
     * Resolves control ids to Control objects.
     */
    private final Config config;
    /**
     * Argument bundle read by initFormView and the private helpers; none of them change it.
     */
    private final Bundle arguments;

    FormFragmentHelper(Config config, Bundle arguments) {
        this.config = config;
        this.arguments = arguments;
    }

    void initFormView(FormView formView) {
        SFormValue formValue = NorranexApplication.getFormManager().getCurrentValue();
        String controlId = arguments.getString("controlId");

        // The manager's value is reused only when its control id matches the argument; a missing
        // "controlId" gives null, which never matches, so a fresh SFormValue with a null id is
        // built.
        if (formValue == null || !formValue.getControlId().equals(controlId)) {
            //get values from arguments instead of current form manager value
            formValue = new SFormValue(controlId);
        }

        Control control = config.getControlById(formValue.getControlId());
        // The enum is stored as a Serializable and cast back; it is null when "action_to" is
        // absent.
        FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) arguments.get("action_to");

        // The mode is set on the value before setValue, so the view gets it together with the
        // value.
        applyFormMode(formValue, control, navigationActionTo);

        formView.setControl(control);

        int formViewType = getFormType();

        formView.setType(formViewType);

        String parentControlId = getParentControlId();
        if (parentControlId != null) {
            formView.setParentControlId(parentControlId);
        }

        formView.setValue(formValue);
    }

    /**
     * Leaves the mode untouched when navigating to ADVANCED_CONTROL_ADD_OR_EDIT or when the
     * control is not a UniversalForm. Otherwise the data source's submission type picks it: UPDATE
     * gives 2, ADD gives 1, and any other type or no action gives 0.
     */
    private void applyFormMode(SFormValue formValue, Control control, FormManager.NavigationAction navigationActionTo) {
        if (navigationActionTo != FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT &&
                (control instanceof UniversalForm)) {
            UniversalForm formControl = (UniversalForm) control;
            FormAction action = formControl.getDataSourceAction();
            // 0: view, 1: add, 2: edit
            int mode = 0;
            if (action != null) {
                switch (action.getSubmissionType()) {
                    case UPDATE:
                        mode = 2;
                        break;
                    case ADD:
                        mode = 1;
                        break;
                }
            }
            formValue.setMode(mode);
        }
    }

    /**
     * Maps "action_to" to a view type: ADVANCED_CONTROL_ADD_OR_EDIT gives 1,
     * ADVANCED_CONTROL_ENTER_DETAIL_VIEW gives 2, and any other or missing action gives 0.
     */
    private int getFormType() {
        FormManager.NavigationAction action = (FormManager.NavigationAction) arguments.get("action_to");
        int formViewType = 0;
        if (action != null) {
            switch (action) {
                case ADVANCED_CONTROL_ADD_OR_EDIT: {
                    formViewType = 1;
                } break;
                case ADVANCED_CONTROL_ENTER_DETAIL_VIEW: {
                    formViewType = 2;
                } break;
            }
        }
        return formViewType;
    }

    /**
     * Returns null unless "start_arguments" holds a bundle containing "parentControlId".
     */
    private String getParentControlId() {
        String parentControlId = null;
        if (arguments.containsKey("start_arguments")) {
            Bundle additionalArgs = arguments.getBundle("start_arguments");
            if (additionalArgs != null) {
                if (additionalArgs.containsKey("parentControlId")) {
                    parentControlId = additionalArgs.getString("parentControlId");
                }
            }
        }
        return parentControlId;
    }

    /**
     * The mode comes from the value set in initFormView, so a mode applied there feeds
     * needCalcDefault here.
     */
    void applyBehaviourToForm(FormView formView) {
        int formMode = formView.getValue().getMode();
        String controlId = formView.getControlId();
        FormBehaviourConfig formBehaviourConfig = getFormBehaviourConfig(formMode, controlId);
        formView.setBehaviourConfig(formBehaviourConfig);
        formView.performBehaviour();
    }


    private FormBehaviourConfig getFormBehaviourConfig(int formMode, String controlId) {
        FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();

        FormManager.NavigationAction navigationActionFrom = (FormManager.NavigationAction) arguments.get("action_from");
        FormManager.NavigationAction navigationActionTo = (FormManager.NavigationAction) arguments.get("action_to");
        // getInt yields 0 when the key is missing, so only an explicit -1 takes the -1 branches
        // below.
        int navigationDirection = arguments.getInt("navigationDirection");

        // Manual controls are refreshed for direction -1 or when arriving from DEFAULT or
        // ADVANCED_CONTROL_ENTER_DETAIL_VIEW; all other sources skip it.
        if (navigationDirection == -1) {
            formBehaviourConfig.needRefreshManualControls = true;
        } else if (navigationActionFrom == FormManager.NavigationAction.DEFAULT) {
            formBehaviourConfig.needRefreshManualControls = true;
        } else if (navigationActionFrom == FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW) {
            formBehaviourConfig.needRefreshManualControls = true;
        } else {
            formBehaviourConfig.needRefreshManualControls = false;
        }

        // Loading is skipped for direction -1 unless the source was NAVIGATION_BUTTON_CLICK, and
        // also when the target is FROM_EXTERNAL_APP.
        if (navigationDirection == -1 && navigationActionFrom != FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK)
            formBehaviourConfig.needLoad = false;
        else if (navigationActionTo == FormManager.NavigationAction.FROM_EXTERNAL_APP)
            formBehaviourConfig.needLoad = false;
        else
            formBehaviourConfig.needLoad = true;

        // Defaults are skipped only when both hold: target ADVANCED_CONTROL_ADD_OR_EDIT and mode
        // 2; for that target with mode 1 this gives true.
        formBehaviourConfig.needCalcDefault = navigationActionTo != FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT || formMode != 2;

        formBehaviourConfig.needSaveInitialState = navigationActionTo == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM;

        formBehaviourConfig.needSaveByBack = navigationActionTo == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT;

        // A returned form value is wrapped with the source action and the optional table id,
        // position and parent control id from "returned_start_arguments".
        if (arguments.containsKey("formResult")) {

            SFormValue resultValue = (SFormValue) arguments.getSerializable("formResult");
            Bundle returnedStartArguments = arguments.getBundle("returned_start_arguments");
            FormResult formResult = new FormResult(resultValue, navigationActionFrom);
            if (returnedStartArguments != null) {
                if (returnedStartArguments.containsKey("table_id")) {
                    formResult.tableId = returnedStartArguments.getString("table_id");
                }
                if (returnedStartArguments.containsKey("position")) {
                    formResult.position = returnedStartArguments.getInt("position");
                } else {
                    // -1 marks a missing position, so the receiver can tell it apart from the
                    // valid position 0.
                    formResult.position = -1; //no position was returned
                }
                if (returnedStartArguments.containsKey("parentControlId")) {
                    formResult.parentControlId = returnedStartArguments.getString("parentControlId");
                }
            }
            formBehaviourConfig.needProcessResult(formResult);
        }
        return formBehaviourConfig;
    }
}
