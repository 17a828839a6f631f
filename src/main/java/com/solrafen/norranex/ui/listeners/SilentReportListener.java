/*
 * Handles shared reports without asking the user: for each report whose form is a UniversalForm,
 * it decides from the form's sharing mode and the submitted values whether to save it. A save
 * starts a background download task with the SAVE action only, so nothing is opened for viewing.
 */
package com.solrafen.norranex.ui.listeners;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.asynctask.SharedReportDownloadTask;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.values.SFormValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SilentReportListener implements SharedReportListener {

    /**
     * Submitted form values, read only to check the boolean input in BY_INPUT_CHOICE mode.
     */
    private final SFormValue data;

    public SilentReportListener(SFormValue data) {
        this.data = data;
    }

    @Override
    public void shareReportReceived(List<SharedReport> result) {
        for (SharedReport report : result) {
            Control control = NorranexApplication.getConfig().getControlById(report.formId);
            // Reports whose form id does not resolve to a UniversalForm are skipped.
            if (control instanceof UniversalForm) {
                UniversalForm universalForm = (UniversalForm) control;
                boolean saveNeeded = false;
                // ALWAYS and SAVE both save; BY_INPUT_CHOICE saves only when the chosen input
                // holds its yes value; every other mode saves nothing.
                switch (universalForm.getFormReportSharingMode()) {
                    case ALWAYS:
                    case SAVE:
                          saveNeeded = true;
                        break;
                    case BY_INPUT_CHOICE:
                        String booleanInputId = universalForm.getBooleanInputForChoiceId();
                        Control booleanControl =  NorranexApplication.getConfig().getControlById(booleanInputId);
                        // If the configured input is not a BooleanInput, the report is not saved.
                        if(booleanControl instanceof BooleanInput){
                            String value = data.getValueByControlId(booleanInputId).getTextValue();
                            String positiveValue = ((BooleanInput) booleanControl).getYesValue();
                            // Compared as positive.equals(value), so a null text value counts as
                            // "no".
                            if (positiveValue.equals(value)){
                                saveNeeded = true;
                            }
                        }
                        break;
                }
                if(saveNeeded){
                    Set<SharedReport.Action> actions = new HashSet<>();
                    actions.add(SharedReport.Action.SAVE);
                    // The last argument is false here, whereas the on-screen listener passes true.
                    new SharedReportDownloadTask(NorranexApplication.getContext(), report, actions, false).execute();
                }
            }
        }
    }
}
