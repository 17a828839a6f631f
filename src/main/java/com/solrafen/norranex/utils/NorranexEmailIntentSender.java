/*
 * Turns a crash report from ACRA into an email that the user sends themselves, with the report
 * attached as a zip file. send first calls createLogFile, which resets a bug_reports folder in the
 * app cache and then calls saveLogsToFile to write every report field into an HTML page. It then
 * hands that page to Compress to produce logs.zip and deletes the HTML copy. send shares the zip
 * through a FileProvider URI and opens the system chooser with an ACTION_SEND intent.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.model.Element;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class NorranexEmailIntentSender implements ReportSender {

    private static final String TAG = NorranexEmailIntentSender.class.getName();
    /**
     * ACRA settings for this sender; send only reads the fallback recipient address from it.
     */
    private final ACRAConfiguration config;

    public NorranexEmailIntentSender(ACRAConfiguration config) {
        this.config = config;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        // A null result means the HTML or zip step failed, and then no intent is started, so the
        // user sees nothing.
        File logFile = createLogFile(context, errorContent);
        if (logFile != null) {
            Uri fileUrl = FileProvider.getUriForFile(context, "com.norranex_corp.time_reporting.fileprovider", logFile);
            String packageName = context.getPackageName();

            // The ACRA mailTo address is only a default; a non-blank error-logs address from the
            // app Config replaces it.
            String sendTo = this.config.mailTo();
            Config config = NorranexApplication.getConfig();
            if (config != null) {
                String errorLogsEmail = config.getErrorLogsEmail();
                if (org.apache.commons.lang3.StringUtils.isNotBlank(errorLogsEmail)) {
                    sendTo = errorLogsEmail;
                }
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Required because the context passed in by ACRA need not be an Activity, and starting
            // an activity from a non-Activity context needs a new task.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets whichever app handles the intent read the content URI of the zip without any
            // storage permission.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report. App: " + Utils.getApplicationName(context, packageName));
            // The body ends with an empty description label for the user to fill in before
            // sending.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Device: " + Build.MODEL + "\n" + "Bug description: ");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendTo});
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUrl);
            context.startActivity(emailIntent);
        }
    }

    private File createLogFile(Context context, CrashReportData errorContent) {
        final String bugReportDirName = "bug_reports";
        // The folder lives in the app cache, which the FileProvider URI for the attachment points
        // into.
        File bugReportsDir = new File(context.getCacheDir(), bugReportDirName);
        if (!bugReportsDir.exists()) {
            bugReportsDir.mkdirs();
        } else {
            // Emptying an existing folder leaves no attachment from an earlier crash next to the
            // new one.
            DirUtils.clearDirectory(bugReportsDir);
        }

        File fileTozip = null;
        File log = saveLogsToFile(bugReportsDir, errorContent);
        if (log != null && log.exists()) {
            String zipFileName = "logs.zip";
            fileTozip = new File(bugReportsDir, zipFileName);
            // The zip takes a single source path, the HTML log, and is written next to it in the
            // same folder.
            Compress compress = new Compress(new String[]{log.getPath()}, fileTozip.getPath());
            compress.zip();
            // Only the zip is kept. A failed delete is not treated as an error and just skips the
            // debug message.
            boolean isDeleted = log.delete();
            if (isDeleted) {
                Log.d(TAG, "File deleted: " + log.getPath());
            }
        }

        return fileTozip;
    }

    private File saveLogsToFile(File bugReportDir, CrashReportData errorContent) {
        final String fileName = "logs.html";
        File log = new File(bugReportDir, fileName);
        if (log.exists()) {
            boolean isDeleted = log.delete();
            Log.d(TAG, "Log file deleted: " + isDeleted);
        }
        BufferedWriter writer = null;
        try {
            // FileWriter uses the platform default charset, while the page declares UTF-8 in its
            // meta tag.
            writer = new BufferedWriter(new FileWriter(log));

            writer.append("<!doctype html><html><head>    <meta charset=\"UTF-8\">    <style>" +
                    "        .groupTitle {            font-weight: bold;            font-size : 16px;        }" +
                    "        .groupBody {            font-size: 12px;        }" +
                    "    </style></head><body><h1>Bug report:</h1>");

            Set<ReportField> reportFieldSet = errorContent.keySet();
            // Each field present in the report becomes one heading and one paragraph. A field
            // whose value is null still gets an empty paragraph.
            for (ReportField field : reportFieldSet) {
                writer.append("<h2 class='groupTitle'>");
                writer.append(field.toString());
                writer.append("</h2>");
                writer.append("<p class='groupBody'>");
                Element element = errorContent.get(field);
                if (element != null) {
                    // Multi-part values are joined with line breaks, and embedded newlines become
                    // line breaks too. For example, parts "a" and "b\nc" give a<br>b<br>c.
                    writer.append(TextUtils.join("<br>", element.flatten()).replaceAll("\n", "<br>"));
                }
                writer.append("</p>");
                writer.flush();
            }

            writer.append("</body></html>");
            writer.flush();
            // The finally block still closes the writer after this return.
            return log;
        } catch (Exception e) {
            Log.e(TAG, "On get system log", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close log writer", e);
                }
            }
        }

        // Reached only after a write failure, so callers must treat null as no log.
        return null;
    }
}
