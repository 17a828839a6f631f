/*
 * Downloads a shared report into the app's reports storage, then runs the requested post-actions:
 * recording it in the data source, opening it in a viewer, or both. The constructor stamps the
 * current time into the report name before it picks the destination file. One Calendar, captured
 * on first use, feeds the file name, the stored timestamp and the stored date, so all three
 * describe the same moment. Viewing offers a chooser of every matching activity except this app's
 * own splash screen.
 */
package com.solrafen.norranex.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.activities.BaseSplashScreen;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SharedReportDownloadTask extends FileDownloadTask {
    private static final String TAG = SharedReportDownloadTask.class.getName();
    /**
     * Created lazily by getReportTimeStamp and never reset, so every formatted time in one task
     * shares one instant.
     */
    private Calendar timeStamp = null;
    SharedReport report;
    Set<SharedReport.Action> postActions;

    public SharedReportDownloadTask(Context context, SharedReport report, Set<SharedReport.Action> postActions, boolean showProgressDlg) {
        super(context, report.url, showProgressDlg);
        this.report = report;

        // Must run before newFile below, which takes the substituted name; it changes the report
        // object passed in.
        replaceTags();

        File resultFile = InternalStorageProvider.getInstance().getAppStorage().reports().newFile(this.report.name, 1);
        setDst(resultFile);

        this.postActions = postActions;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        super.onPostExecute(resultFile);

        if (postActions.contains(SharedReport.Action.SAVE)) {
            saveReportToDataSource(resultFile);
        }

        if (postActions.contains(SharedReport.Action.VIEW) && !isHasErrors()) {
            viewReport(resultFile);
        }
    }

    private void replaceTags() {
        // replaceAll reads its first argument as a regex; "Hours TIMESTAMP" gets the "yyyy-MM-dd
        // HH-mm" text in place of TIMESTAMP, which keeps colons out of a name that also becomes
        // the file name.
        report.name = report.name.replaceAll ( "TIMESTAMP", getReportPrettyTimeStamp() );
    }

    private void saveReportToDataSource(File resultFile ) {
        String timeStamp = getReportSystemTimeStamp();
        String date = getReportDate();
        Config config = NorranexApplication.getConfig();
        String formName = config.getControlById(report.formId).getTitle();
        Map<String, String> values = new HashMap<>();

        int resId = -1;
        switch (report.type) {
            case PDF:
                resId = R.drawable.document_pdf;
                break;
            case XLS:
                resId = R.drawable.document_xls;
                break;
            case INVALID:
                resId = 0;
                break;
        }
        String iconUri = "drawable://"+resId;

        // The stored name comes from the real destination path, not report.name, so the record
        // matches the created file; "/x/Rep.pdf" gives "Rep.pdf", while "/x/Rep" gives "Rep" with
        // no trailing dot.
        String reportNameFixed = Files.getNameWithoutExtension(resultFile.getPath());
        String extension = Files.getFileExtension(resultFile.getPath());
        reportNameFixed += StringUtils.isNotEmpty(extension) ? "." + extension : "";

        // Every value is a string; booleans and ids go through String.valueOf or Integer.toString.
        values.put("formId", report.formId);
        values.put("reportName", reportNameFixed);
        values.put("reportContentType", report.type.getValue());
        values.put("reportContentTypeEnum", report.type.getTitle());
        values.put("formName", formName);
        values.put("timestamp", timeStamp);
        values.put("date", date);
        values.put("icon", iconUri);
        values.put("reportUrl", report.url);
        values.put("localPath", resultFile.getPath());
        values.put("isComplete",  String.valueOf(report.isComplete));
        values.put("reportId",  String.valueOf(report.reportId));
        values.put("appDbId",  Integer.toString(config.getAppDbId()));


        try {
            // A failed insert is logged and swallowed, so onPostExecute still goes on to the VIEW
            // check.
            DataSourceManager.getInstance().add(-1, values);
        } catch ( Exception e) {
            Log.e(TAG, "on saveReportToDataSource", e);
        }


    }

    private Calendar getReportTimeStamp() {
        if (timeStamp == null ) {
            timeStamp = Calendar.getInstance();
        }

        return timeStamp;
    }
    // use yyyy-MM-dd HH-mm for name generation only
    private String getReportPrettyTimeStamp() {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        outFormat.setTimeZone(TimeZone.getDefault());
        return outFormat.format(getReportTimeStamp().getTime());
    }

    // first time zone with zero offset
    private String getReportSystemTimeStamp() {
        // Seconds are forced to 00 with a fixed fraction text, while the unquoted Z prints the
        // zone offset, e.g. +0000 in a zero-offset zone.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportDate() {
        // Same pattern as the system timestamp but with the time fixed at midnight, so only the
        // calendar date in the zero-offset zone remains.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File resultFile) {
        if (!filterAppAndShowChooser(Intent.ACTION_VIEW, report.type.getValue(), resultFile)) {
            Log.e(TAG, "No viewers");
            Toast.makeText(context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when a chooser was started; false when nothing resolves the intent or the
     * splash screen is the only match.
     */
    private boolean filterAppAndShowChooser(String action, String type, File file) {
        boolean shown;

        // exclude this app's splash screen from the chooser
        final List<Intent> targetedShareIntents = new ArrayList<>();

        Intent shareIntent = new Intent(action);

        Uri shareUri = FileUtils.convertUriForFileProvider(context, file);
        shareIntent.setDataAndType(shareUri, type);
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String activityName = resolveInfo.activityInfo.name;
                // Each remaining match gets its own intent pinned to that activity's package, with
                // the same URI, type and read grant.
                if ( !activityName.equals(BaseSplashScreen.class.getName()) ) {
                    Intent targetedShareIntent = new Intent(action);
                    Uri uri = FileUtils.convertUriForFileProvider(context, file);
                    targetedShareIntent.setDataAndType(uri, type);
                    targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }

            if ( targetedShareIntents.isEmpty() ) {
                shown = false;
            } else {
                // The first target becomes the chooser's main intent and the rest go into
                // EXTRA_INITIAL_INTENTS; three targets give one main intent and two extras.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);
                shown = true;
            }
        } else {
            shown = false;
        }

        return shown;
    }

}
