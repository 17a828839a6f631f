/*
 * Downloads a URL into a cached file with a pdf extension. When asked, and only if the download
 * had no errors, it opens the file in an external PDF viewer.
 */
package com.solrafen.norranex.asynctask;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.pdfviewer.PdfViewerIntent;
import com.solrafen.norranex.storage.InternalStorageProvider;

import java.io.File;

public class PDFDownloadTask extends FileDownloadTask {
    private static final String TAG = PDFDownloadTask.class.getName();
    private boolean showPDFAfterDownload = false;

    public PDFDownloadTask(final Context context, String url, boolean showProgressDlg, boolean showPDFAfterDownload) {
        super(context, url, showProgressDlg);

        // Setting the destination here means doInBackground skips its default cached-file choice.
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
        setDst(resultFile);

        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File resultFile) {
        super.onPostExecute(resultFile);
        // resultFile may point to a deleted file after a failure, so it is opened only on success.
        if ( showPDFAfterDownload && !isHasErrors()) {
            Intent intent = PdfViewerIntent.create(context, resultFile.getAbsolutePath(), "com.norranex_corp.time_reporting.fileprovider");
            // resolveActivity gives null when no installed activity handles the intent; calling
            // startActivity then would throw ActivityNotFoundException.
            if ( intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Log.e(TAG, "No PDF viewers found on device");
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        }
    }
}
