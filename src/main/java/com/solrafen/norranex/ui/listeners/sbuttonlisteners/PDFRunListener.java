/*
 * Opens the PDF behind a PDF button. It first records the url on the button's value, then takes
 * one of three paths. If the cached file for the url exists, it opens it in an external viewer. If
 * it is missing and the device is online, it downloads it and refreshes the button afterwards.
 * Otherwise it shows an error alert. The view is cast to SPDFButtonView unconditionally, so it
 * must be one.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.asynctask.PDFDownloadTask;
import com.solrafen.norranex.pdfviewer.PdfViewerIntent;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SPDFButtonView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {
    private static final String TAG = PDFRunListener.class.getName();
    private String url;
    private Context context;
    private SView view;

    public PDFRunListener(Context context, String url, SView view) {
        this.url = url;
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        // The cached file for the url and the "pdf" extension is resolved up front. Whether it
        // exists on disk decides which branch runs.
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
        ((SPDFButtonView) view).getValue().setPdfUrl(url);
        if (resultFile.exists()) {
            Intent intent = PdfViewerIntent.create(context, resultFile.getAbsolutePath(), "com.norranex_corp.time_reporting.fileprovider");
            // A null resolve means no installed app handles the intent. Calling startActivity
            // anyway would throw ActivityNotFoundException, so a toast is shown instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Log.e(TAG, "No PDF viewers found on device");
                // Alert that no PDF reading apps
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        } else if (Utils.isConnected()) {
            // Once the download finishes, the superclass result handling runs first and then the
            // button is refreshed. The instanceof guard skips the refresh for any other view type.
            PDFDownloadTask pdfDownloader = new PDFDownloadTask(context, url, true, true) {
                @Override
                protected void onPostExecute(File aFile) {
                    super.onPostExecute(aFile);
                    if (PDFRunListener.this.view instanceof SPDFButtonView) ((SPDFButtonView)PDFRunListener.this.view).refresh();
                }
            };
            pdfDownloader.execute();
        }else {
            // This is the offline case with no cached copy. The alert's OK button only dismisses
            // it, so nothing is retried.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }
}
