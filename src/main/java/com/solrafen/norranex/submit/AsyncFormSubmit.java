/*
 * Runs one stored form submission in the background and keeps its database record in step with the
 * outcome. onPreExecute resolves whether messages are shown and opens a progress dialog unless the
 * run is quiet. doInBackground runs the prepare tasks and then the submit tasks in order,
 * gathering their results and shared reports. It then trims, updates or deletes the stored record.
 * onPostExecute closes the dialog, hands the reports to the listener and calls the onFormSubmitted
 * hook. The dialog fields and the report list are shared between the UI thread and the background
 * thread, so dialog changes are posted back to the main looper.
 */
package com.solrafen.norranex.submit;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.tasks.FormPrepareTask;
import com.solrafen.norranex.submit.tasks.FormSubmitTask;
import com.solrafen.norranex.submit.tasks.SubmitTasksFactory;
import com.solrafen.norranex.ui.listeners.SharedReportListener;
import com.solrafen.norranex.ui.view.CustomProgressDialog;
import com.solrafen.norranex.ui.view.FullScreenProgressDialog;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Boolean parameter says whether pending queries are allowed. The result holds the
 * ActionResults collected from the tasks that ran.
 */
public class AsyncFormSubmit extends AsyncTask<Boolean, Void, List<ActionResult>> {

    public static final String TAG = AsyncFormSubmit.class.getSimpleName();

    private final Context context;
    /**
     * At most one of the two dialogs is created per run: this one when messages are shown, the
     * full-screen one otherwise, and neither when the run is quiet.
     */
    private CustomProgressDialog progressDialog;
    private FullScreenProgressDialog fullScreenProgressDialog;
    private FormSubmitTaskRecord submitTaskRecord;
    private NewNorranexRequestor requestor;
    /**
     * Filled on the background thread from successful tasks and read only in onPostExecute.
     */
    private List<SharedReport> reports = new ArrayList<>();
    /**
     * Defaults to true, so the two-argument constructor runs without any dialog.
     */
    private boolean isQuiet = true;
    private String progressMessage;

    private boolean isShowMessages = false;

    private final Control formControl;
    private SharedReportListener sharedReportListener = null;

    /**
     * The control is looked up from the record's form value, and a PDF form control is swapped for
     * its PDF control. The task factories and the message settings then all see that same control.
     */
    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord) {
        this.context = context;
        this.submitTaskRecord = submitTaskRecord;
        String formValueControlId = submitTaskRecord.getFormValue().getControlId();
        Control control = NorranexApplication.getConfig().getControlById(formValueControlId);
        if(PdfFormControl.isPdfFormControl(control))
        {
            control = PdfFormControl.getPdfControl(control);
        }
        formControl = control;
    }

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet, SharedReportListener sharedReportListener){

        this(context, submitTaskRecord, isQuiet);
        this.sharedReportListener = sharedReportListener;
    }


    public AsyncFormSubmit(Context context, FormSubmitTaskRecord submitTaskRecord, boolean isQuiet){
        this(context, submitTaskRecord);
        this.isQuiet = isQuiet;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        requestor = new NewNorranexRequestor();
        isShowMessages = isShowMessages(formControl);
        setProgressMessage(formControl);
        try {
            if(!isQuiet)
            {
                if(isShowMessages) {
                    // Casting to Activity throws for a non-Activity context. The catch below only
                    // logs it, so the submit still runs without a dialog.
                    progressDialog = CustomProgressDialog.show((Activity)context, progressMessage, true);
                } else {
                    fullScreenProgressDialog = FullScreenProgressDialog.show((Activity)context);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected List<ActionResult> doInBackground(Boolean... params) {
        // Falls back to true when execute is called with no arguments.
        boolean pendingQueriesAllowed = true;
        if (params.length > 0) {
            pendingQueriesAllowed = params[0];
        }
        List<ActionResult> results = new ArrayList<>();
        List<FormPrepareTask> formPrepareTasks = SubmitTasksFactory
                .createPrepareTasks(getUploadProgressListener(), submitTaskRecord.getFormValue(), formControl, submitTaskRecord.getActions(), false);
        // Prepare tasks run one after another. The first failure returns at once with only its own
        // result, if it has one, so later prepare tasks and all submit tasks are skipped and the
        // stored record is left untouched.
        for (FormPrepareTask formPrepareTask : formPrepareTasks) {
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
                return results;
            }
        }

//        Submit itself

        if(!isQuiet && isShowMessages) {
            // Upload progress may have switched the dialog to a percentage bar labelled "Uploading
            // files". This switches it back to an indeterminate bar with the submit message.
            updateProgressDialog(progressMessage, true);
        }

        List<FormSubmitTask> formSubmitTasks = SubmitTasksFactory.createSubmitTasks(pendingQueriesAllowed, submitTaskRecord, formControl);
        if (!formSubmitTasks.isEmpty()) {
            List<FormSubmitTask> completedActions = new ArrayList<>();
            // Every non-null result is kept, including those of successful tasks. A failed task
            // whose result asks for it stops the loop, and the tasks after it stay in the list as
            // not done.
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
                    break;
                }
            }
            // What remains is the failed tasks plus any that never ran because of the break.
            formSubmitTasks.removeAll(completedActions);
        }
        // Only the in-memory record is marked finished, and only if nothing is left and the device
        // reports a connection.
        markTaskFinishedIfListEmpty(formSubmitTasks);

        // If tasks remain and any result is unrecoverable, the whole record is deleted. Otherwise
        // it keeps just the remaining actions. For example, with two actions where the first
        // succeeds and the second fails recoverably, the record is saved holding only the second
        // action for a retry.
        if(!formSubmitTasks.isEmpty() && hasUnrecoverableError(results)) {
            removeFormSubmissionTask();
        } else {
            updateFormSubmissionInfo(formSubmitTasks);
        }
        Log.d(TAG, "Form processed");
        return results;
    }

    private void removeFormSubmissionTask() {
        // A helper is obtained per call and closed in finally. A failure to remove is logged, not
        // thrown, so the background work still returns its results.
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.remove(submitTaskRecord.getId());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * Null results are skipped. Every other collected result counts, including results from tasks
     * that finished successfully.
     */
    private boolean hasUnrecoverableError(List<ActionResult> results) {
        return FluentIterable.from(results).anyMatch(new Predicate<ActionResult>() {
            @Override
            public boolean apply(ActionResult input) {
                return input != null && !input.isRecoverableAfterError();
            }
        });
    }

    private boolean markTaskFinishedIfListEmpty(List<FormSubmitTask> formSubmitTasks) {
        boolean isFinished = true;

        if (formSubmitTasks.isEmpty() && Utils.isConnected()) {
            submitTaskRecord.setFinished(true);
        } else {
            isFinished = false;
        }
        return isFinished;
    }

    @Override
    protected void onPostExecute(List<ActionResult> results) {
        // The requestor created in onPreExecute is released here.
        requestor.destroy();
        try {
            if(!isQuiet) {
                if(isShowMessages) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else if (fullScreenProgressDialog != null) {
                    fullScreenProgressDialog.dismiss();
                }
            }
            processReports();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Placed outside the try, so the hook still runs if dismissing a dialog or delivering
        // reports throws.
        onFormSubmitted(results);
    }

    /**
     * Controls that are neither a UniversalForm nor a PDF form default to showing messages.
     */
    private boolean isShowMessages(Control control) {
        boolean isShowMessages = true;
        if(control instanceof UniversalForm){
            isShowMessages = ((UniversalForm)control).isShowMessages();
        } else if(PdfFormControl.isPdfFormControl(control)) {
            isShowMessages = PdfFormControl.getPdfControl(control).isShowMessages();
        }
        return isShowMessages;
    }

    /**
     * A custom start message is used only for a UniversalForm with a non-blank message. Otherwise
     * the localized "waitForSubmit" string is used.
     */
    private void setProgressMessage(Control control){
        if(control instanceof UniversalForm && StringUtils.isNotBlank(((UniversalForm) control).getSubmitStartedMessage())){
            progressMessage = ((UniversalForm) control).getSubmitStartedMessage();
        } else {
            progressMessage = Utils.getLocalString("waitForSubmit");
        }
    }

    private void processReports(){
        // The listener is not called when there is no listener or when no task produced reports.
        if(sharedReportListener != null && !reports.isEmpty()){
            sharedReportListener.shareReportReceived(reports);
        }
    }

    /**
     * This is an empty hook for subclasses. Since it is called from onPostExecute, it runs on the
     * UI thread.
     */
    public void onFormSubmitted(List<ActionResult> formSubmitFormResult){};

    /**
     * Drops every action from the record except those of tasks still pending, matched with
     * List.contains and therefore with FormAction equality. A record left with no actions is
     * deleted; otherwise it is saved.
     */
    private void updateFormSubmissionInfo(List<FormSubmitTask> formSubmitTasks) {

        List<FormAction> unsuccessfullTasks = new ArrayList<>();
        if(formSubmitTasks != null && !formSubmitTasks.isEmpty()) {
            for (FormSubmitTask formSubmitTask : formSubmitTasks) {
                unsuccessfullTasks.add(formSubmitTask.getAction());
            }
        }
        Iterator<FormAction> iterator = submitTaskRecord.getActions().getList().iterator();
        FormAction formAction = null;
        while (iterator.hasNext()){
            formAction = iterator.next();
            if(!unsuccessfullTasks.contains(formAction)){
                // Removing through the iterator lets the list shrink while it is being walked
                // without a ConcurrentModificationException.
                iterator.remove();
            }
        }

        if (submitTaskRecord.getActions().getList().isEmpty()) {
            removeFormSubmissionTask();
        } else {
            updateFormSubmissionTask();
        }
    }

    private void updateFormSubmissionTask() {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.update(submitTaskRecord);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    /**
     * This is called from doInBackground, so the dialog change is posted to the main thread rather
     * than applied directly.
     */
    private void updateProgressDialog(final String label, final boolean isIntermediate){
        Runnable updateDialog = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setLabel(label);
                    progressDialog.setIntermediate(isIntermediate);
                }
            }
        };
        runOnUi(updateDialog);
    }

    /**
     * Returns null when the run is quiet or messages are hidden, which leaves the prepare tasks
     * with no progress callback. Otherwise it also relabels the dialog to "Uploading files" with a
     * determinate bar.
     */
    private UploadProgressListener getUploadProgressListener() {
        UploadProgressListener listener = null;
        if (!isQuiet && isShowMessages) {
            listener = new UploadProgressListener() {

                @Override
                public void uploadEvent(UploadEvent event) {
                }

                @Override
                public void uploadProgressChanged(final long progressValue, final long maxValue) {
                    Runnable updateDialogRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                // For example, 250 of 1000 bytes gives 25. If maxValue is 0, the
                                // double division gives NaN or infinity, and the int cast turns
                                // these into 0 or Integer.MAX_VALUE.
                                progressDialog.setProgressPercentage((int) (100 * ((double) progressValue / (double) maxValue)));
                            }
                        }
                    };
                    runOnUi(updateDialogRunnable);
                }
            };
            updateProgressDialog("Uploading files", false);
        }
        return listener;
    }

    private void runOnUi(Runnable runnable){
        // A Handler on the main looper runs the posted runnable on the UI thread, whichever thread
        // calls this.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(runnable);
    }

}
