/*
 * Handles shared reports for a submitted form while the user is present. The parent form's sharing
 * mode picks the path. BY_USER_CHOICE shows a list of view and save options. SAVE_OPTIONAL_VIEW
 * shows an OK/View message that always saves and adds viewing on View. Every other mode works out
 * its actions without asking. Every path ends in downloadReport, which starts a download task for
 * each report unless the action set is empty.
 */
package com.solrafen.norranex.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.asynctask.SharedReportDownloadTask;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VisibleReportListener implements SharedReportListener {

    /**
     * Used to build the dialogs and to start the download tasks.
     */
    private final Context context;
    private final UniversalForm parentControl;
    /**
     * Submitted values, read when the mode depends on a boolean input.
     */
    private final SFormValue formValue;

    public VisibleReportListener(Context context, UniversalForm parentControl, SFormValue formValue) {
        this.context = context;
        this.parentControl = parentControl;
        this.formValue = formValue;
    }

    @Override
    public void shareReportReceived(final List<SharedReport> result) {
        if (parentControl.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
            showChooseReportActionDialog(result, parentControl.getFormReportSharingMode());
        } else if (parentControl.getFormReportSharingMode() == UniversalForm.FormReportSharingMode.SAVE_OPTIONAL_VIEW) {
            showOkViewReportActionDialog(result, parentControl.getFormReportSharingMode());
        } else {
            // Modes that need no dialog; an empty action set from getReportsActions means nothing
            // is downloaded.
            Set<SharedReport.Action> postActions = getReportsActions();
            for (SharedReport report : result) {
                downloadReport(report, postActions);
            }
        }
    }

    private void showOkViewReportActionDialog(final List<SharedReport> result, UniversalForm.FormReportSharingMode mode) {

        // For SAVE_OPTIONAL_VIEW, getReportsActions falls to its default and returns an empty set,
        // so SAVE is the only action added here.
        final Set<SharedReport.Action> actions = getReportsActions();
        if(mode == UniversalForm.FormReportSharingMode.SAVE_OPTIONAL_VIEW){
            actions.add(SharedReport.Action.SAVE);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same set is shared by both buttons: OK leaves it as save only, while View
                // adds VIEW, giving save and view.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    actions.add(SharedReport.Action.VIEW);
                }
                dialog.dismiss();
                for (SharedReport report : result) {
                    downloadReport(report, actions);
                }
            }
        };
        dialog.setMessage(Utils.getLocalString("formSubmissionSuccessMessage"))
                .setTitle(Utils.getLocalString("formSubmissionTitle"))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), clickListener)
                .setNeutralButton(Utils.getLocalString("viewButton", "View"), clickListener);

        dialog.show();
    }

    /**
     * Builds a new action set from the sharing mode: ALWAYS gives view and save, SAVE gives save,
     * BY_INPUT_CHOICE gives view and save when the input holds its yes value and nothing
     * otherwise. Every other mode gives an empty set.
     */
    private Set<SharedReport.Action> getReportsActions() {
        Set<SharedReport.Action> result = new HashSet<SharedReport.Action>();

        switch (parentControl.getFormReportSharingMode()) {
            case ALWAYS: {
                result.add(SharedReport.Action.VIEW);
                result.add(SharedReport.Action.SAVE);
                break;
            }
            case SAVE:
                result.add(SharedReport.Action.SAVE);
                break;
            case BY_INPUT_CHOICE:
                String inputId = parentControl.getBooleanInputForChoiceId();
                Config config = NorranexApplication.getConfig();
                // Requires the configured id to name a BooleanInput; any other control makes this
                // cast throw.
                BooleanInput input = (BooleanInput) config.getControlById(inputId);
                String value = formValue.getValueByControlId(inputId).getTextValue();
                // equals on the yes value, so a null submitted value means no actions.
                boolean needSaveAndView = input.getYesValue().equals(value);
                if(needSaveAndView){
                    result.add(SharedReport.Action.VIEW);
                    result.add(SharedReport.Action.SAVE);
                }
            // BY_INPUT_CHOICE falls through to here, which only breaks, so the missing break
            // changes nothing.
            default:
                break;
        }

        return result;
    }

    /**
     * Only called with BY_USER_CHOICE; the selected item is read when OK is pressed, not when it
     * is tapped.
     */
    private void showChooseReportActionDialog(final List<SharedReport> result, final UniversalForm.FormReportSharingMode formReportSharingMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(parentControl.getReportDialogText());
        // Stays null for any mode other than the two handled below.
        CharSequence[] variants = null;

        if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
            variants = new CharSequence[]{Utils.getLocalString("viewAndSaveReport", "View and save"),
                    Utils.getLocalString("justSaveReport", "Just save"), Utils.getLocalString("nothingDoWithReport", "Nothing")};
        } else if (formReportSharingMode == UniversalForm.FormReportSharingMode.SAVE_OPTIONAL_VIEW) {
            variants = new CharSequence[]{Utils.getLocalString("viewReport", "View"),
                    Utils.getLocalString("nothingDoWithReport", "Nothing")};
        }

        // Preselects the first item, so pressing OK without tapping picks "View and save" (or
        // "View").
        builder.setSingleChoiceItems(variants, 0, null);

        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Set<SharedReport.Action> actions = new HashSet<SharedReport.Action>();
                // For BY_USER_CHOICE, position 0 gives view and save, 1 gives save only, and 2
                // ("Nothing") gives an empty set.
                int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
                    if (selectedPosition == 0) {
                        actions.add(SharedReport.Action.VIEW);
                        actions.add(SharedReport.Action.SAVE);
                    } else if (selectedPosition == 1) {
                        actions.add(SharedReport.Action.SAVE);
                    }
                } else if (formReportSharingMode == UniversalForm.FormReportSharingMode.SAVE_OPTIONAL_VIEW) {
                    if (selectedPosition == 0) {
                        actions.add(SharedReport.Action.VIEW);
                    }
                }
                dialogInterface.dismiss();

                // An empty set, as from "Nothing", skips all downloads.
                if (!actions.isEmpty()) {
                    for (SharedReport report : result) {
                        downloadReport(report, actions);
                    }
                }
            }
        });
        builder.show();
    }

    private void downloadReport(SharedReport report, Set<SharedReport.Action> postActions) {
        // Guards every path, so an empty set never starts a task; the final argument is true here,
        // unlike the silent listener.
        if (!postActions.isEmpty()) {
            new SharedReportDownloadTask(context, report, postActions, true).execute();
        }
    }
}
