/*
 * Submits a filled form by compiling a submit task record from the form value and its actions,
 * then passing it to an online or offline strategy picked from connectivity at submit time. In
 * edit mode with no data source item, data source actions are first removed from the record. If
 * the form lets the user choose a report format, a dialog asks for one before submission starts.
 * The online strategy saves the record to outgoing and runs an async submit whose results go
 * through a results handler. The offline strategy submits simple data source actions first in a
 * separate record, then saves the rest to outgoing for a later send.
 */
package com.solrafen.norranex.submit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ListView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.Actions;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.ui.activities.FormSubmitResultsHandler;
import com.solrafen.norranex.ui.listeners.SharedReportListener;
import com.solrafen.norranex.ui.listeners.VisibleReportListener;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;
import java.util.ListIterator;

public class Submitter {

    private static final String TAG = Submitter.class.getSimpleName();

    private final SFormValue formValue;
    private final Context context;
    private final Control control;
    private List<FormAction> formActions;

    /**
     * Must be set before submit(), because getImplementation copies the current listener into the
     * strategy it creates; a later change does not reach a running submission.
     */
    private SubmissionListener submissionListener;

    private int formType;

    public Submitter(Context context, Control control, SFormValue formValue, int formType, List<FormAction> formActions) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
        this.formType = formType;
        this.formActions = formActions;
    }

    public void submit() {
        // The data source filter below removes entries from this record's action list, which is
        // the list the chosen strategy later reads.
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(formValue, formActions);
        {
            // edit mode without a dataSource item: dataSource actions can't be submitted
            if ((!control.isControlContainer() || !(control.getWrappedControl() instanceof PdfFormControl))
                    && (formValue.getMode() == 2 && formValue.getDatasourceItem() == null)) {
                // ListIterator.remove is used so entries can be dropped while iterating without a
                // ConcurrentModificationException.
                ListIterator<FormAction> iterator = formSubmitTaskRecord.getActions().getList().listIterator();
                while (iterator.hasNext()) {
                    FormAction formAction = iterator.next();
                    if (formAction.isDataSourceAction()) {
                        // remove it
                        iterator.remove();
                        Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                    }
                }
            }
        }

        // Connectivity is read once here; a connection lost or regained after this point does not
        // switch strategies.
        SubmitterImpl submitterImpl = getImplementation();
        // The record must be attached before setReportFormat, which writes the chosen format into
        // it.
        submitterImpl.setFormSubmitRecord(formSubmitTaskRecord);

        boolean needUserFormatChoice = needUserFormatChoice();
        if (needUserFormatChoice) {
            // Submission starts only from the dialog's OK button; if the dialog is dismissed any
            // other way, no submission runs and no listener callback fires.
            askFormatAndStart(submitterImpl);
        } else {
            // don't ask user format, just submit
            startSubmission(submitterImpl);
        }
    }

    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    /**
     * Returns OnlineSubmitterImpl when Utils.isConnected() is true, otherwise
     * OfflineSubmitterImpl, each wired to the listener held at this moment.
     */
    private SubmitterImpl getImplementation() {
        SubmitterImpl impl;
        if (Utils.isConnected()) {
            impl = new OnlineSubmitterImpl(context, control, formValue, formType);
        } else {
            impl = new OfflineSubmitterImpl(context, control, formValue, formType);
        }
        impl.setSubmissionListener(submissionListener);
        return impl;
    }


    private void askFormatAndStart(final SubmitterImpl submitterImpl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));
        CharSequence choices[] = {
                Utils.getLocalString("xlsFormat", "Excel"),
                Utils.getLocalString("pdfFormat", "PDF"),
                Utils.getLocalString("bothFormat", "Both")
        };
        // Item index 2 ("Both") is checked by default, and the null click listener leaves the
        // selection to be read from the list view when OK is pressed.
        builder.setSingleChoiceItems(choices, 2, null);

        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView listView = alertDialog.getListView();
                int position = listView.getCheckedItemPosition();

                // List positions are shifted by one before mapping: Excel at position 0 gives
                // fromValue(1), PDF at 1 gives fromValue(2), Both at 2 gives fromValue(3).
                FormSubmitTaskRecord.UserChosenReportType type = FormSubmitTaskRecord.UserChosenReportType.fromValue(position + 1);
                // The format is stored in the record before startSubmission so the strategy's
                // submit sees it.
                submitterImpl.setReportFormat(type);
                startSubmission(submitterImpl);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns true only for a UniversalForm that allows format choice, and then only when its
     * report will be shared or an email copy will be sent.
     */
    private boolean needUserFormatChoice() {
        boolean needUserFormatChoice = false;

        if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            boolean allowUserChooseFormat = universalForm.isAllowUserChooseFormat();
            if (allowUserChooseFormat) {
                // With sharing enabled the answer is true for every sharing mode except
                // BY_INPUT_CHOICE, which defers to the value of a boolean input.
                if (universalForm.isEnableFormReportSharing()) {
                    UniversalForm.FormReportSharingMode fRSMode = universalForm.getFormReportSharingMode();
                    needUserFormatChoice = true;
                    if (fRSMode == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
                        String controlId = universalForm.getBooleanInputForChoiceId();
                        Config config = NorranexApplication.getConfig();
                        // The configured control for this id is cast to BooleanInput, so it must
                        // be one; its yes value decides whether sharing was chosen.
                        BooleanInput booleanInput = (BooleanInput) config.getControlById(controlId);
                        SValue value = formValue.getValueByControlId(controlId);
                        String textValue = value.getTextValue();
                        String yesValue = booleanInput.getYesValue();
                        // Calling equals on the yes value means a null text value gives false, not
                        // an exception.
                        needUserFormatChoice = yesValue.equals(textValue);
                    }
                } else {
                    List<Control> controls = control.getControls();
                    // The loop variable shadows the control field; inside the loop, control is
                    // each child control of the form.
                    for (Control control : controls) {
                        // Only email text inputs flagged to send a data copy count, and the first
                        // one with a non-empty value is enough to ask for a format.
                        if (control instanceof TextInput
                                && ((TextInput) control).getDataType() == DataType.EMAIL
                                && ((TextInput) control).isSendDataCopy()) {
                            String controlId = control.getControlId();
                            SValue value = formValue.getValueByControlId(controlId);
                            if (!value.isEmpty()) {
                                needUserFormatChoice = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return needUserFormatChoice;
    }

    private void startSubmission(final SubmitterImpl submitterImpl) {
        // Started is fired before the strategy runs, so the listener sees it before any finished
        // callback, including one the offline strategy may fire during submit().
        fireSubmissionStarted();

        submitterImpl.submit();
    }

    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }


    private Context getContext() {
        return context;
    }

    /**
     * Holds the submission inputs shared by both strategies; setFormSubmitRecord must be called
     * before submit() or setReportFormat, since both read the record.
     */
    private static abstract class SubmitterImpl {

        private FormSubmitTaskRecord formSubmitRecord;
        private Context context;
        private Control control;
        private SFormValue formValue;
        private int formType;
        private SubmissionListener submissionListener;

        public SubmitterImpl(Context context, Control control, SFormValue formValue, int formType) {
            this.context = context;
            this.control = control;
            this.formValue = formValue;
            this.formType = formType;
        }

        public abstract void submit();

        public void setSubmissionListener(SubmissionListener submissionListener) {
            this.submissionListener = submissionListener;

        }

        /**
         * Defaults to true for controls that are neither a UniversalForm nor a PDF form control.
         */
        protected boolean isShowMessages() {
            boolean showMessages = true;
            if (control instanceof UniversalForm) {
                UniversalForm universalForm = (UniversalForm) control;
                showMessages = universalForm.isShowMessages();
            } else if (PdfFormControl.isPdfFormControl(control)) {
                PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(control);
                showMessages = pdfFormControl.isShowMessages();
            }
            return showMessages;
        }

        public void setFormSubmitRecord(FormSubmitTaskRecord formSubmitTaskRecord) {
            this.formSubmitRecord = formSubmitTaskRecord;
        }

        public void setReportFormat(FormSubmitTaskRecord.UserChosenReportType reportFormat) {
            formSubmitRecord.setUserChosenReportType(reportFormat);
        }

        protected FormSubmitTaskRecord getFormSubmitRecord() {
            return formSubmitRecord;
        }

        protected void fireSubmissionFinished() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        protected void fireSubmissionError() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        protected void doAfterSubmit() {
            if (submissionListener != null) {
                submissionListener.doAfterSubmit();
            }
        }

        protected Context getContext() {
            return context;
        }

        protected Control getControl() {
            return control;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }
    }

    /**
     * Online strategy: saves the record to outgoing first, then submits it at once and reports
     * through a results handler.
     */
    private static class OnlineSubmitterImpl extends SubmitterImpl {

        public OnlineSubmitterImpl(Context context, Control control, SFormValue formValue, int formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            FormSubmitTaskRecord formSubmitTaskRecord = getFormSubmitRecord();
            SubmitUtils.saveFormToOutgoing(getContext(), formSubmitTaskRecord);
            runSubmitTaskOnline(formSubmitTaskRecord);
        }

        /**
         * Single-argument form always asks for doAfterSubmit once results are handled.
         */
        private void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord) {
            runSubmitTaskOnline(formSubmitTaskRecord, true);
        }

        /**
         * Submits form
         *
         * @param formSubmitTaskRecord record to submit
         * @param doAfterSubmit        if true this method will call doAfterSubmit else it will not
         */
        protected void runSubmitTaskOnline(final FormSubmitTaskRecord formSubmitTaskRecord, final boolean doAfterSubmit) {
            final Control control = getControl();
            SFormValue formValue = getFormValue();

            // Only UniversalForm and PDF form controls get a report listener; other controls pass
            // null.
            SharedReportListener sharedReportListener = null;
            if (control instanceof UniversalForm) {
                sharedReportListener = new VisibleReportListener(getContext(), ((UniversalForm) control), formValue);
            } else if (PdfFormControl.isPdfFormControl(control)) {
                sharedReportListener = new VisibleReportListener(getContext(), PdfFormControl.getPdfControl(control), formValue);
            }

            AsyncFormSubmit submit = new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, sharedReportListener) {
                @Override
                public void onFormSubmitted(List<ActionResult> actionResults) {
                    // Results are shown according to the form's show-messages setting; onHandled
                    // fires finished and then, if requested, doAfterSubmit, while onError fires
                    // only the error callback.
                    FormSubmitResultsHandler resultsHandler = new FormSubmitResultsHandler(OnlineSubmitterImpl.this.getContext(), control, actionResults);
                    resultsHandler.setShowMessages(OnlineSubmitterImpl.this.isShowMessages());
                    resultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            OnlineSubmitterImpl.this.fireSubmissionFinished();
                            if (doAfterSubmit) {
                                OnlineSubmitterImpl.this.doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            OnlineSubmitterImpl.this.fireSubmissionError();
                        }
                    });
                    resultsHandler.handle(OnlineSubmitterImpl.this.getContext());
                }
            };
            submit.execute();
        }
    }

    /**
     * Offline strategy: sorts the record's actions into simple data source actions and all others,
     * so simple data source actions can be submitted locally first.
     */
    private static class OfflineSubmitterImpl extends SubmitterImpl {

        public OfflineSubmitterImpl(Context context, Control control, SFormValue formValue, int formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            final FormSubmitTaskRecord formSubmitRecord = getFormSubmitRecord();
            Actions actions = formSubmitRecord.getActions();
            boolean hasSimpleDataSourceAction = false;
            boolean hasOtherActions = false;
            boolean hasPdfForm = false;
            boolean hasExternal = false;

            // Only top-level values of the record's form value are checked for a PDF form value.
            for (SValue value : formSubmitRecord.getFormValue().getValues()) {
                if (value instanceof SPdfFormValue) {
                    hasPdfForm = true;
                }
            }

            List<FormAction> actionList = actions.getList();
            // A data source action in command mode or pointing at a web service data source counts
            // as external and falls through to other actions; a plain one is skipped as simple.
            // Once a simple one is found, later data source actions are not examined and count as
            // other actions. Example: [web service action A, plain data source action B, email
            // action C]: A sets hasExternal true and hasOtherActions true, B resets hasExternal to
            // false and sets hasSimpleDataSourceAction true, C sets hasOtherActions true.
            for (FormAction action : actionList) {
                boolean isArray = false;

                if (!hasSimpleDataSourceAction && action.isDataSourceAction()) {
                    DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(action.getDataSourceId());
                    if (action.isUseCommandMode() || (dataSource != null && DataSource.Type.WEB_SERVICE.equals(dataSource.getType()))) {
                        isArray = true;
                    }
                    hasExternal = isArray;
                    hasSimpleDataSourceAction = !hasExternal;

                    if (hasSimpleDataSourceAction) {
                        continue;
                    }
                }

                hasOtherActions = true;
            }

            // Pending data source queries are allowed only when the form has no PDF form value and
            // no external data source action was last classified.
            boolean allowPendingDatasourceQueries = !hasPdfForm && !hasExternal;

            // Split path: a new record built from the original keeps only data source and
            // command-mode actions, while every data source action is removed from the original,
            // which then carries the remaining work.
            if (hasSimpleDataSourceAction && !hasPdfForm) {
                FormSubmitTaskRecord formSubmitTaskRecord = new FormSubmitTaskRecord(formSubmitRecord);
                clearActionsExceptDatasource(formSubmitTaskRecord);
                removeDatasourceAction(formSubmitRecord);
                // save datasource records
                SubmitUtils.saveFormToOutgoing(getContext(), formSubmitTaskRecord);
                // then submit data
                Runnable afterSubmit;
                // With nothing left after the data source part, the listener is told the
                // submission finished as soon as the data source results are handled.
                if (!hasOtherActions) {
                    afterSubmit = new Runnable() {
                        @Override
                        public void run() {
                            fireSubmissionFinished();
                            doAfterSubmit();
                        }
                    };
                } else {
                    final boolean notChangeActionsResult = allowPendingDatasourceQueries;
                    afterSubmit = new Runnable() {
                        @Override
                        public void run() {
                            // Remaining actions are processed with hasOtherActions true and
                            // hasPdfForm false, which always matches this branch since it runs
                            // only without a PDF form value.
                            processOtherActions(formSubmitRecord, true, false, notChangeActionsResult);
                        }
                    };
                }
                submitToDatasource(formSubmitTaskRecord, afterSubmit);
            } else {
                // Without a simple data source action, or with a PDF form value, the whole record
                // is handled as one offline submission.
                processOtherActions(formSubmitRecord, hasOtherActions, hasPdfForm, allowPendingDatasourceQueries);
            }
        }

        /**
         * Saves the form to outgoing and submits it offline if there is anything left to submit.
         */
        private void processOtherActions(FormSubmitTaskRecord formSubmitRecord, boolean hasOtherActions, boolean hasPdfForm, final boolean allowPendingDatasourceQueries) {
            // When there is nothing to submit, only onSubmissionFinished fires; doAfterSubmit is
            // not called on this path.
            if (hasOtherActions || hasPdfForm) {
                // there are some other actions. form should be submitted.
                SubmitUtils.saveFormToOutgoing(getContext(), formSubmitRecord);
                if (isShowMessages()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The dialog cannot be cancelled, so the offline submission starts only from
                    // its OK button, with isQuite true; without messages it starts at once with
                    // isQuite false.
                    builder.setMessage(Utils.getLocalString("submitFormInOfflineMode",
                            "No Internet Connection. Data will be sent automatically next time you run the app."))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    submitOffline(allowPendingDatasourceQueries, true);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    submitOffline(allowPendingDatasourceQueries, false);
                }
            } else {
                fireSubmissionFinished();
            }
        }

        /**
         * Keeps an action if it is a data source action or uses command mode; everything else is
         * removed from this record.
         */
        private void clearActionsExceptDatasource(FormSubmitTaskRecord formSubmitTaskRecord) {
            ListIterator<FormAction> listIterator = formSubmitTaskRecord.getActions().getList().listIterator();
            while (listIterator.hasNext()) {
                FormAction action = listIterator.next();
                if (!action.isDataSourceAction() && !action.isUseCommandMode()) {
                    listIterator.remove();
                }
            }
        }

        /**
         * Removes every data source action, simple or external, from the record that will carry
         * the remaining actions.
         */
        private void removeDatasourceAction(FormSubmitTaskRecord formSubmitRecord) {
            ListIterator<FormAction> listIterator = formSubmitRecord.getActions().getList().listIterator();
            while (listIterator.hasNext()) {
                FormAction action = listIterator.next();
                if (action.isDataSourceAction()) {
                    listIterator.remove();
                }
            }
        }

        /**
         * @param allowPendingDatasourceQueries Can we add all items of this form into datasource. (this form does not contain pdfs)
         */
        private void submitOffline(final boolean allowPendingDatasourceQueries, boolean isQuite) {
            // Always submits the record stored in this strategy, which in both callers is the same
            // record saved to outgoing just before.
            AsyncFormSubmit task = new AsyncFormSubmit(getContext(), getFormSubmitRecord(), isQuite);
            task.execute(allowPendingDatasourceQueries);
            // Finished and doAfterSubmit fire right after execute returns, not from a result
            // callback of the task.
            fireSubmissionFinished();
            doAfterSubmit();
        }


        /**
         * Submits to datasource
         *
         * @param afterSubmitRunnable  Runs after submit. If this parameter is null method will call fireSubmissionFinished and doAfterSubmit
         */
        private void submitToDatasource(final FormSubmitTaskRecord formSubmitTaskRecord, final Runnable afterSubmitRunnable) {
            // Messages are suppressed and no report listener is passed, so this step reports
            // nothing to the user by itself.
            AsyncFormSubmit task = new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, null) {
                @Override
                public void onFormSubmitted(List<ActionResult> actionResults) {
                    FormSubmitResultsHandler resultsHandler = new FormSubmitResultsHandler(OfflineSubmitterImpl.this.getContext(),
                            OfflineSubmitterImpl.this.getControl(), actionResults);
                    resultsHandler.setShowMessages(false);
                    resultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            // Both callers in this class pass a non-null runnable, so the fallback
                            // branch is not reached from them.
                            if (afterSubmitRunnable != null) {
                                afterSubmitRunnable.run();
                            } else {
                                OfflineSubmitterImpl.this.fireSubmissionFinished();
                                OfflineSubmitterImpl.this.doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            // On error the runnable is not run, so the remaining actions are not
                            // processed after a failed data source submission.
                            OfflineSubmitterImpl.this.fireSubmissionError();
                        }
                    });
                    resultsHandler.handle(OfflineSubmitterImpl.this.getContext());
                }

            };
            task.execute();
        }
    }

    /**
     * onSubmissionStarted is fired by Submitter, while onSubmissionFinished and doAfterSubmit are
     * fired by the strategies; the error path reports through onSubmissionFinished and skips
     * doAfterSubmit.
     */
    public interface SubmissionListener {
        void onSubmissionStarted();

        void onSubmissionFinished();

        void doAfterSubmit();
    }
}
