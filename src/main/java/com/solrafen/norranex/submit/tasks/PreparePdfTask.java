/*
 * Prepares every PDF form value in a form for submission: it uploads local images, the images
 * referenced inside text fields and the PDF file itself, then sends the field data to the server
 * and stores the returned report URL as the value's path. The static needPrepare check tells
 * callers whether a form holds any PDF value at all. run wraps the whole pass and turns any
 * failure into a failed ActionResult. For values whose control is a PdfFormControl, the shared
 * reports from the server are gathered for hasReports and getReports.
 */
package com.solrafen.norranex.submit.tasks;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.database.JsonResponseParser;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.ServerErrorActionResult;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

class PreparePdfTask extends FormPrepareTask {
    public static final String TAG = PreparePdfTask.class.getSimpleName();
    /**
     * Set to true only after a PDF value whose control is a PdfFormControl has been submitted
     * without error.
     */
    boolean hasReports = false;
    boolean hasPreview = false;
    /**
     * Filled across all PDF values in one pass, so several submissions can add reports to the same
     * list.
     */
    private List<SharedReport> reports = new ArrayList<>();

    public PreparePdfTask(SFormValue formValue, UploadProgressListener listener, boolean hasPreview) {
        super(formValue, listener);
        this.hasPreview = hasPreview;
    }

    /**
     * Stops at the first SPdfFormValue it finds and returns true. An empty value list returns
     * false.
     */
    static boolean needPrepare(SFormValue formValue) {
        boolean needPrepare = false;
        for (SValue value : formValue.getValues()) {
            if (value instanceof SPdfFormValue) {
                needPrepare = true;
                break;
            }
        }
        return needPrepare;
    }

    @Override
    public void run() {
        // One exception stops the pass, so the values after it are not submitted. Values submitted
        // before it keep their server paths.
        try {
            preparePdfFormValue();
            setSuccessfullyFinished(true);
        } catch (NorranexApiException sEx) {
            Log.e(TAG, sEx.getMessage(), sEx);
            setSuccessfullyFinished(false);
            ServerErrorActionResult result = new ServerErrorActionResult(sEx);
            result.setSuccess(false);
            setActionResult(result);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            setSuccessfullyFinished(false);
            ActionResult result = new ActionResult();
            result.setSuccess(false);
            setActionResult(result);
        }
    }

    @Override
    public boolean hasReports() {
        return hasReports;
    }

    @Override
    public List<SharedReport> getReports() {
        return reports;
    }

    /**
     * A value is skipped unless it is an SPdfFormValue, is not empty and has a non-blank path.
     */
    private void preparePdfFormValue() throws Exception {
        SFormValue formValue = getFormValue();
        List<SValue> sValues = formValue.getValues();

        for (SValue sValue : sValues) {
            if (sValue instanceof SPdfFormValue && !sValue.isEmpty() && StringUtils.isNotBlank(((SPdfFormValue) sValue).getPath())) {
                // The non-greedy group matches each placeholder on its own. For example, "a %%x%%
                // b %%y%%" yields the two matches x and y, not one match spanning both.
                Pattern pattern = Pattern.compile("%%(.*?)%%");
                SPdfFormValue pdfFormValue = (SPdfFormValue) sValue;
                JsonArray currentPdfData = new JsonArray();
                for (PdfField field : pdfFormValue.getPdfFormFields()) {
                    JsonElement jsonElement = field.toJson();
                    // The three text types take the placeholder branch, and the three image types
                    // upload their value. Any other field type is added exactly as toJson produced
                    // it, with no value override.
                    if (field.itemType != FieldType.STATIC_TEXT && field.itemType != FieldType.TEXT && field.itemType != FieldType.TEXT_IMAGE) {
                        if (field.itemType == FieldType.SIGNATURE || field.itemType == FieldType.IMAGE || field.itemType == FieldType.MAP_IMAGE) {
                            jsonElement.getAsJsonObject().addProperty("predefined", false);
                            String text = field.value;
                            if (text != null && (text.startsWith("file://") || text.startsWith("/"))) {
                                String imageUrl = uploadIfNeeded(text, pdfFormValue.getControlId(), ContentType.IMAGE);
                                field.value = imageUrl;
                            }
                            jsonElement.getAsJsonObject().addProperty("value", field.value);
                        }
                    } else {
                        String text = field.value;
                        if (text != null) {
                            Matcher matcher = pattern.matcher(text);
                            StringBuffer sb = new StringBuffer();
                            while (matcher.find()) {
                                String href = matcher.group(1);
                                String replacedHref = uploadIfNeeded(href, pdfFormValue.getControlId(), ContentType.IMAGE);
                                matcher.appendReplacement(sb, replacedHref);
                            }
                            // Copies the text after the last placeholder. When nothing matched,
                            // the whole original text is kept.
                            matcher.appendTail(sb);
                            text = sb.toString();
                            field.value = text;
                        }
                        jsonElement.getAsJsonObject().addProperty("value", field.value);
                    }
                    currentPdfData.add(jsonElement);
                }
                // A path that already starts with "http" is reused as is. Only other, non-empty
                // paths are uploaded as a PDF report.
                if (needToUploadFile(pdfFormValue.getPath())) {
                    pdfFormValue.setPath(uploadIfNeeded(pdfFormValue.getPath(), pdfFormValue.getControlId(), ContentType.PDF_REPORT));
                }
                String formId = pdfFormValue.getControlId();
                // Values whose control is not a PdfFormControl are submitted with an empty form
                // id.
                if (!(NorranexApplication.getConfig().getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl)) {
                    formId = "";
                }
                SyncCallResult response = getRequestor().submitPdfForm(formId, pdfFormValue.getPath(), currentPdfData, formValue.getDatasourceItem(), null);
                if (response.hasError()) {
                    // Rethrown so that run records the failure. A NorranexApiException becomes a
                    // ServerErrorActionResult there.
                    throw response.exception;
                }
                String pdfReportUrl = JsonResponseParser.parseUrlFromPdfSubmitResult(response.validResponse);
                // From here on the value points to the generated report URL, not the uploaded
                // source.
                pdfFormValue.setPath(pdfReportUrl);
                if (NorranexApplication.getConfig().getControlById(pdfFormValue.getControlId()) instanceof PdfFormControl) {
                    List<SharedReport> sharedReports = JsonResponseParser.parseShareReportResponse(response.validResponse);
                    for (SharedReport report : sharedReports) {
                        // Each report is tagged with the control that produced it, so callers can
                        // match reports to their controls.
                        report.formId = pdfFormValue.getControlId();
                    }
                    reports.addAll(sharedReports);
                    hasReports = true;
                }
            }
        }
    }

    private boolean needToUploadFile(String filePath) {
        return StringUtils.isNotEmpty(filePath) && !filePath.startsWith("http");
    }
}
