/*
 * Runs a form submission in two phases against one form control. Prepare tasks built by
 * SubmitTasksFactory run first, and the submit tasks are created and run only if every prepare
 * task succeeds. The public submit call lets a subclass adjust the record through preProcessSubmit
 * before execute does the work, and updateProgress is called between the two phases. Subclasses
 * may also override the upload listener and the pending-queries flag, which feed the task
 * factories. The record is marked finished only when no submit tasks remain and the device is
 * connected.
 */
package com.solrafen.norranex.submit;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.tasks.FormPrepareTask;
import com.solrafen.norranex.submit.tasks.FormSubmitTask;
import com.solrafen.norranex.submit.tasks.SubmitTasksFactory;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFormSubmit {

    /**
     * Form definition passed to both task factories; it is fixed at construction.
     */
    private final Control formControl;

    public AbstractFormSubmit(Control formControl) {
        this.formControl = formControl;
    }

    public List<ActionResult> submit(FormSubmitTaskRecord submitTaskRecord) {
        preProcessSubmit(submitTaskRecord);
        return execute(submitTaskRecord);
    }

    /**
     * Collects the ActionResult of each task that produced one, in run order; a failed prepare
     * task ends the run early with only its own result.
     */
    protected List<ActionResult> execute(FormSubmitTaskRecord submitTaskRecord) {
        List<ActionResult> results = new ArrayList<>();
        List<SharedReport> reports = new ArrayList<>();

        List<FormPrepareTask> formPrepareTasks = SubmitTasksFactory
                .createPrepareTasks(getUploadProgressListener(), submitTaskRecord.getFormValue(), formControl, submitTaskRecord.getActions(), false);
        for (FormPrepareTask formPrepareTask: formPrepareTasks) {
            formPrepareTask.run();
            if (formPrepareTask.isSuccessfullyFinished()) {
                if (formPrepareTask.hasReports()) {
                    reports.addAll(formPrepareTask.getReports());
                }
            } else {
                ActionResult actionResult = formPrepareTask.getResult();
                if (actionResult != null) {
                    results.add(actionResult);
                }
                // Stopping here skips updateProgress and the whole submit phase, so the record's
                // finished flag is left untouched.
                return results;
            }
        }

        updateProgress(submitTaskRecord);

        List<FormSubmitTask> formSubmitTasks = SubmitTasksFactory
                .createSubmitTasks(isPendingQueriesAllowed(), submitTaskRecord, formControl);
        // An empty task list with a connection finishes the record at once and skips the loop.
        // Without a connection the loop runs over nothing and the later check fails again.
        boolean isFinished = markTaskFinishedIfListEmpty(formSubmitTasks, submitTaskRecord);

        if (!isFinished) {
            List<FormSubmitTask> completedActions = new ArrayList<>();
            for (FormSubmitTask formSubmitTask : formSubmitTasks) {
                    formSubmitTask.run();
                    ActionResult result = formSubmitTask.getResult();
                    if (result != null) {
                        results.add(result);
                    }
                    if (formSubmitTask.isSuccessfullyFinished()) {
                        completedActions.add(formSubmitTask);
                        if (formSubmitTask.hasReports()) {
                            reports.addAll(formSubmitTask.getReports());
                        }
                    } else if (result != null && result.failNextOnError()) {
                        // The run stops here only when a failed task's result asks for it;
                        // otherwise later tasks still run after a failure.
                        break;
                    }
                }
            // Tasks that failed or never ran stay in the list, so the record finishes only if all
            // succeeded. For example, 3 tasks with 3 successes leave 0 and finish it while
            // connected, but 2 successes leave 1 and do not.
            formSubmitTasks.removeAll(completedActions);
            markTaskFinishedIfListEmpty(formSubmitTasks, submitTaskRecord);
        }

        return results;
    }

    private boolean markTaskFinishedIfListEmpty(List<FormSubmitTask> formSubmitTasks, FormSubmitTaskRecord submitTaskRecord)
    {
        boolean isFinished = true;

        if(formSubmitTasks.isEmpty() && Utils.isConnected())
        {
            submitTaskRecord.setFinished(true);
        } else
        {
            isFinished = false;
        }
        return isFinished;
    }

    /**
     * By default no listener is passed to the prepare tasks.
     */
    protected UploadProgressListener getUploadProgressListener() {
        return null;
    }

    public abstract void preProcessSubmit(FormSubmitTaskRecord submitTaskRecord);

    public abstract void updateProgress(FormSubmitTaskRecord submitTaskRecord);

    protected boolean isPendingQueriesAllowed() {
        return false;
    }

}
