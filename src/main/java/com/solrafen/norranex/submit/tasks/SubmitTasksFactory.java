/*
 * Builds the task lists of a form submit. createPrepareTasks always adds the radio button task and
 * then the upload task, and adds the PDF task last, only when the form value needs it.
 * createSubmitTasks walks the actions stored in the submit record in their order and maps each
 * action type to one task. Action types it does not know yield no task, so the list can be shorter
 * than the actions or empty. Both methods are static and share no state.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.Actions;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the tasks of a form submit: first the tasks that prepare the form value (radio groups,
 * file uploads, PDF forms), then one task per form action, by its action type.
 */
public final class SubmitTasksFactory {

    /**
     * Not instantiable; every member is static.
     */
    private SubmitTasksFactory() {
    }

    public static List<FormPrepareTask> createPrepareTasks(UploadProgressListener listener, SFormValue formValue,
                                                           Control formControl, Actions actions, boolean hasPreview) {
        List<FormPrepareTask> tasks = new ArrayList<>();
        // The order of the list matches the order of adding: radio groups, then uploads, then the
        // PDF task if any.
        tasks.add(new PrepareRadioButtonTask(formValue, listener));
        tasks.add(new PrepareUploadFilesTask(formValue, listener));
        // needPrepare decides whether the PDF task is added at all; hasPreview goes only to that
        // task.
        if (PreparePdfTask.needPrepare(formValue)) {
            tasks.add(new PreparePdfTask(formValue, listener, hasPreview));
        }
        return tasks;
    }

    public static List<FormSubmitTask> createSubmitTasks(boolean pendingQueriesAllowed, FormSubmitTaskRecord submitTaskRecord,
                                                         Control formControl) {
        // Read once per call and shared by the server, datasource, payment and card tasks.
        Config config = NorranexApplication.getConfig();
        SFormValue formValue = submitTaskRecord.getFormValue();
        List<FormSubmitTask> tasks = new ArrayList<>();
        // One task per recognised action, in the order of the record's action list.
        for (FormAction action : submitTaskRecord.getActions().getList()) {
            switch (action.getActionType()) {
                case FormAction.ACTION_TYPE_SERVER:
                    tasks.add(new SendToServerTask(config, action, formValue));
                    break;
                case FormAction.ACTION_TYPE_EMAIL:
                    tasks.add(new SendToEmailTask(action, formValue, submitTaskRecord.getUserChosenReportType()));
                    break;
                // Both datasource action types map to the same task; only this task gets
                // pendingQueriesAllowed.
                case FormAction.ACTION_TYPE_DATA_SOURCE:
                case FormAction.ACTION_TYPE_SECOND_DATA_SOURCE:
                    tasks.add(new SendToDatasourceTask(config, action, formValue, pendingQueriesAllowed));
                    break;
                case FormAction.ACTION_TYPE_LOGIN:
                    // The login task gets the form only when it is a UniversalForm, otherwise
                    // null.
                    tasks.add(new SendToLoginTask(action, formValue, formControl instanceof UniversalForm ? (UniversalForm) formControl : null));
                    break;
                case FormAction.ACTION_TYPE_SIGN_UP:
                    tasks.add(new SendToSignupTask(action, formValue));
                    break;
                case FormAction.ACTION_TYPE_PAYMENT:
                    tasks.add(new SendToPaymentTask(config, action, formValue));
                    break;
                case FormAction.ACTION_TYPE_ADD_CARD:
                    tasks.add(new AddStripeCardTask(config, action, formValue));
                    break;
                case FormAction.ACTION_TYPE_EDIT_CARD:
                    tasks.add(new EditCardInStripeTask(config, action, formValue));
                    break;
                // Unknown action types are skipped without an error.
                default:
                    break;
            }
        }
        return tasks;
    }
}
