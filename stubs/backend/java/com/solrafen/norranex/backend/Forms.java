// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solrafen.norranex.backend.BackendServer.ApiError;

/**
 * Submitted forms: submitForm, pdfFormSubmit and getReportLink. Each submission is kept with its
 * files and gets one report, answered as {"response":{"result":"Success","report":{...}}}:
 * for submitForm the submission itself as JSON, served by GET /processor/files/&lt;id&gt;;
 * for pdfFormSubmit the submitted PDF ("file"), whose field values stay with the submission
 * (the stand-in does not draw them into the PDF).
 */
public class Forms {

    /** A kept file. */
    static class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** A kept submission. */
    public static class Submission {
        public final String command;
        public final String formId;
        public final String userId;
        public final JsonElement data;
        public final String reportId;

        Submission(String command, String formId, String userId, JsonElement data, String reportId) {
            this.command = command;
            this.formId = formId;
            this.userId = userId;
            this.data = data;
            this.reportId = reportId;
        }
    }

    private final List<Submission> submissions = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, String> reportUrls = new HashMap<>();

    public synchronized List<Submission> submissions() {
        return new ArrayList<>(submissions);
    }

    synchronized StoredFile getFile(String id) {
        return files.get(id);
    }

    synchronized JsonObject submitForm(Json.Params p, String baseUrl) {
        String formId = p.required("formId");
        JsonObject content = new JsonObject();
        content.addProperty("formId", formId);
        content.addProperty("userId", p.string("userId"));
        content.addProperty("submitted", new Date().toString());
        content.add("data", required(p.json("data")));
        String url = store(baseUrl, "application/json", content.toString().getBytes(StandardCharsets.UTF_8));
        return keep("submitForm", p, content.get("data"), url, formId + "-" + (submissions.size() + 1) + ".json", "application/json");
    }

    /**
     * data = {"data": [{"type", "value", ...}], "currentItem"}; image values "AttachedFileN" name the
     * file parts sent beside it, which are kept and take their place as URLs.
     */
    synchronized JsonObject pdfFormSubmit(Json.Params p, Map<String, BackendServer.Upload> uploads, String baseUrl) {
        JsonObject data = required(p.json("data")).getAsJsonObject();
        for (JsonElement field : data.getAsJsonArray("data")) {
            BackendServer.Upload upload = uploads.get(Json.string(field.getAsJsonObject(), "value", ""));
            if (upload != null) {
                field.getAsJsonObject().addProperty("value", store(baseUrl, "application/octet-stream", upload.data));
            }
        }
        String pdfUrl = p.required("file");
        return keep("pdfFormSubmit", p, data, pdfUrl, pdfUrl.substring(pdfUrl.lastIndexOf('/') + 1), "application/pdf");
    }

    synchronized JsonObject getReportLink(Json.Params p) {
        String url = reportUrls.get(p.required("reportId"));
        if (url == null) {
            throw new ApiError(404, 0, "Report " + p.string("reportId") + " not found");
        }
        return Json.result("downloadUrl", url);
    }

    private JsonObject keep(String command, Json.Params p, JsonElement data, String url, String name, String contentType) {
        String reportId = "r" + (reportUrls.size() + 1);
        reportUrls.put(reportId, url);
        submissions.add(new Submission(command, p.string("formId"), p.string("userId"), data, reportId));
        JsonObject report = new JsonObject();
        report.addProperty("reportId", reportId);
        report.addProperty("reportName", name);
        report.addProperty("reportUrl", url);
        report.addProperty("reportContentType", contentType);
        report.addProperty("isComplete", true);
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.add("report", report);
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        return answer;
    }

    private String store(String baseUrl, String contentType, byte[] data) {
        String id = "f" + (files.size() + 1);
        files.put(id, new StoredFile(contentType, data));
        return baseUrl + "/files/" + id;
    }

    private static JsonElement required(JsonElement data) {
        if (data == null) {
            throw new ApiError(400, 0, "Parameter data is missing");
        }
        return data;
    }
}
