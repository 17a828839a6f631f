/*
 * Fetches a file off the UI thread into a local destination and returns it, with an optional
 * progress dialog meanwhile. onPreExecute clears the error flag and opens the dialog.
 * doInBackground takes the preset destination, or a new cached file made from the URL, then copies
 * a local path or downloads a remote URL into it. onPostExecute closes the dialog. Subclasses pick
 * the destination with setDst in their constructors and check isHasErrors afterwards, because a
 * File is returned even when the transfer failed.
 */
package com.solrafen.norranex.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.norranex.network.FileDownloader;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class FileDownloadTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = FileDownloadTask.class.getName();

    protected String url = "";
    protected ProgressDialog dlg = null;
    protected boolean showProgressDlg = true;
    protected boolean permanentStorage = false;
    private boolean forceReplace = false;
    private File dst = null;
    /**
     * Set only in the catch of doInBackground and cleared in onPreExecute, so it reflects the
     * latest run.
     */
    private boolean hasErrors = false;
    protected Context context;

    public FileDownloadTask(Context context, String url, boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        this.url = url;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        hasErrors = false;
        if (showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File resultFile = getDst();

        try {

            if (resultFile == null) {
                resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, 2);
            }

            // An existing file is returned untouched unless isForceReplace() is true, so a file
            // already present costs no I/O.
            if (!resultFile.exists() || isForceReplace()) {
                Uri uri = Uri.parse(url);

                if (url.startsWith("/") || "file".equals(uri.getScheme())) {
                    // uri is only a path without server name
                    File srcFile = new File(uri.getPath());
                    FileUtils.copy(srcFile, resultFile);
                } else {
                    if ( StringUtils.isBlank(uri.getScheme())) {
                        // uri is only host without scheme. Add default "http://" to it
                        uri = Uri.parse("http://"+url);
                    }
                    FileDownloader.download(uri.toString(), resultFile);
                }
            }

        } catch (Exception exc) {
            hasErrors = true;
            Log.e(TAG, "On file save", exc);
            // Deleting the partial file keeps a later run from finding it through exists() and
            // skipping the download; the File reference is still returned.
            if (resultFile != null && resultFile.exists() && !resultFile.delete()) {
                Log.e(TAG, "Could not delete incomplete file " + resultFile.getPath());
            }
        }

        return resultFile;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File result) {
        try {
            // The dialog exists only if showProgressDlg was true in onPreExecute; any failure
            // while dismissing is logged, not thrown.
            if (showProgressDlg && dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute", e);
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }
}
