/*
 * Downloads a zip bundle from a URL and unpacks it into a cache directory chosen from that URL,
 * showing a blocking progress dialog meanwhile, then tells the SWebView to show the bundle. A
 * directory that already exists is treated as a complete cached copy, so no download is made.
 */
package com.solrafen.norranex.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SWebView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HTMLBundleDownloader extends AsyncTask<String, Void, File> {

    private static final String TAG = HTMLBundleDownloader.class.getSimpleName();
    private String zipFileURL = "";
    private ProgressDialog dlg;
    private File resultDir;
    private SWebView sWebView;

    public HTMLBundleDownloader(String zipFileURL, SWebView sWebView) {
        this.zipFileURL = zipFileURL;
        this.sWebView = sWebView;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created on the UI thread before the background step and dismissed in
        // onPostExecute.
        dlg = ProgressDialog.show(sWebView.getContext(), "", Utils.getLocalString("loadingLabel"), true);
    }

    @Override
    protected File doInBackground(String... params) {
        try {
            // A null directory from storage ends the task with a null result and no download.
            resultDir = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(zipFileURL);
            if (resultDir == null) {
                return null;
            }
            if (!resultDir.exists()) {

                // The directory is created before the download, so a failed run must delete it
                // again or the next run would take it for a finished cache.
                resultDir.mkdir();

                OkHttpClient client = HttpClientFactory.createHttpClient();
                Request request = new Request.Builder()
                        .get()
                        .url(zipFileURL)
                        .build();
                Response response = client.newCall(request).execute();
                // A non-success HTTP status is turned into an exception carrying the response
                // message and handled by the catch below.
                if (!response.isSuccessful()) throw new Exception(response.message());
                InputStream is = response.body().byteStream();
                FileUtils.unzip(is, resultDir);

            }
        } catch (Exception e) {
            Log.e(TAG, "HTMLBundleDownloader on doInBackground:", e);
            resultDir.delete(); //remove incomplete dir
        }

        return resultDir;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (dlg != null) {
            dlg.dismiss();
        }

        // Called whatever the download outcome; the returned directory is not passed to the view.
        sWebView.showHtmlBundle();
    }
}
