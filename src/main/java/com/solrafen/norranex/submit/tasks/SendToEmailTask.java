/*
 * Submits a form value to the server as JSON and collects the shared reports that come back. run
 * does work only when Utils.isConnected() is true. It then calls sendToEmail, which serialises the
 * form with a Gson instance that carries SValueToJsonFactory. That method passes the text, the
 * control id and the user's chosen report type to the requestor's submitForm, and turns the reply
 * into an ActionResult. Reports parsed from a JSON reply are tagged with the form's control id and
 * added to the list that getReports returns.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.json.factories.SValueToJsonFactory;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.ServerErrorActionResult;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

class SendToEmailTask extends FormSubmitTask {

    public static final String TAG = SendToEmailTask.class.getSimpleName();
    /**
     * Grows across calls to sendToEmail and is never cleared here, so a second run appends to the
     * reports from the first.
     */
    private List<SharedReport> reports = new ArrayList<>();
    boolean isPreview = false;

    /**
     * Set only by the constructor and passed unchanged to submitForm on each send.
     */
    private FormSubmitTaskRecord.UserChosenReportType userChosenReportType = null;

    public SendToEmailTask(FormAction action, SFormValue formValue, final FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        super(action, formValue);
        this.userChosenReportType = userChosenReportType;
    }

    @Override
    public void run() {
        // When offline, this method sets neither the finished flag nor an action result.
        if (Utils.isConnected()) {
            ActionResult actionResult = sendToEmail(getFormValue(), userChosenReportType);
            setSuccessfullyFinished(actionResult.isSuccess());
            setActionResult(actionResult);
        }
    }

    /**
     * Never throws. A NorranexApiException becomes a ServerErrorActionResult, and any other
     * exception becomes a failed ActionResult carrying the exception message, so run can always
     * read isSuccess.
     */
    private ActionResult sendToEmail(SFormValue formValue, final FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        Log.d(TAG, "Send to email: " + formValue.toString());
        ActionResult result = new ActionResult();
        try {
            String paramsStr = formValueToString(formValue);

            String reportResponse = getRequestor().submitForm(paramsStr, formValue.getControlId(), userChosenReportType);
            boolean isSuccess = false;
            // Success is decided only for replies that look like JSON. Any other body is stored as
            // the result text, and since isSuccess stays false it is reported as a failure and
            // logged as a warning.
            if (Utils.maybeJson(reportResponse)) {
                isSuccess = JsonResponseParser.isResultSuccess(reportResponse);
                List<SharedReport> arr = JsonResponseParser.parseShareReportResponse(reportResponse);
                for (SharedReport report : arr) {
                    report.formId = formValue.getControlId();
                }
                // Parsed reports are kept even when isResultSuccess returned false for the same
                // reply.
                this.reports.addAll(arr);
            } else {
                result.setResult(reportResponse);
            }
            result.setSuccess(isSuccess);
            if (!isSuccess) {
                Log.w(TAG, reportResponse);
            }
        } catch (NorranexApiException sEx) {
            Log.e(TAG, sEx.getMessage(), sEx);
            // Replaces the ActionResult built above, so nothing set on the earlier object
            // survives.
            result = new ServerErrorActionResult(sEx);
            result.setSuccess(false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }
        return result;
    }

    /**
     * Builds a new Gson on every call, so the factory uses whatever Config NorranexApplication
     * holds at that moment. Anything it throws lands in the generic catch of sendToEmail.
     */
    private String formValueToString(SFormValue formValue) throws Exception {
        Config config = NorranexApplication.getConfig();
        TypeAdapterFactory factory = new SValueToJsonFactory(config);
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(factory).create();
        return gson.toJson(formValue);
    }

    @Override
    public boolean hasReports() {
        // Returns true even when no report was collected, in which case getReports returns an
        // empty list.
        return true;
    }

    @Override
    public List<SharedReport> getReports() {
        return reports;
    }
}
