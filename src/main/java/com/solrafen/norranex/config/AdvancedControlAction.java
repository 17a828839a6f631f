/*
 * Builds a "submitByDatasource" FormAction for an advanced control. Mode 2 selects an update
 * submission with the control's update form id; any other mode selects an add submission with its
 * add form id. The part of that form id before the first underscore is looked up in the app
 * config. If it is a UniversalForm with a data-source action, that action's multiple-adding flag
 * is copied onto the result.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.utils.DataSourceEnums;

import org.apache.commons.lang3.StringUtils;

public class AdvancedControlAction {

    public static FormAction from(AdvancedControl advancedControl, int mode) {
        FormAction action = new FormAction("submitByDatasource");
        DataSourceEnums.SubmissionType submissionType;
        String formId;
        action.setDataSourceId(advancedControl.getDataSourceId());
        switch (mode) {
            case 2:
                submissionType = DataSourceEnums.SubmissionType.UPDATE;
                formId = advancedControl.getUpdateFormControlId();
                break;
            default:
                submissionType = DataSourceEnums.SubmissionType.ADD;
                formId = advancedControl.getAddFormControlId();
                break;
        }
        action.setSubmissionType(submissionType);
        Config config = NorranexApplication.getConfig();
        // E.g. form id "12_3" gives "12"; an id without an underscore is used whole. formId must
        // be non-null here.
        String resultAdd = formId.split("_")[0];
        if (config != null && StringUtils.isNotEmpty(resultAdd)) {
            Control control = config.getControlById(resultAdd);
            if (control != null && control instanceof UniversalForm) {
                FormAction dataSourceAction = ((UniversalForm) control).getDataSourceAction();
                if (dataSourceAction != null) {
                    action.setMultipleAdding(dataSourceAction.isMultipleAdding());
                }
            }
        }
        return action;
    }

}
