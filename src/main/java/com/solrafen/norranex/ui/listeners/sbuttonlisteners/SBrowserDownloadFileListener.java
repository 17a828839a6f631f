/*
 * Handles a button click that downloads a file from a URL and opens it in an external viewer. If
 * the control is not a browser button set up for file download, the click falls back to the
 * superclass, which opens a form. The URL comes from the button's configuration; when that is
 * empty, it comes from a field of the current form's datasource item whose id the button names. An
 * XLSXDownloadTask does the download, and its completion callback either launches an ACTION_VIEW
 * intent on the file or shows a toast about the failure.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.asynctask.XLSXDownloadTask;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SBrowserDownloadFileListener extends SFormButtonClick {
    public static final String TAG = SBrowserDownloadFileListener.class.getSimpleName();
    /**
     * Kept here because the superclass holds no context; it is used for toasts, the download task,
     * the viewer intent and the package manager lookup.
     */
    private Context context;

    public SBrowserDownloadFileListener(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    @Override
    public void execute() {
        BrowserButton browserButton = BrowserButton.getBrowserControl(NorranexApplication.getConfig().getControlById(getControlId()));
        // Both a null lookup result and a browser button without file download send the click to
        // the default form-opening path in the superclass.
        if (browserButton != null && browserButton.isFileDownload()) {
            String url = browserButton.getUrl();
            // The configured URL takes priority, and the datasource field is read only when the
            // configured URL is empty.
            if (StringUtils.isEmpty(url)) {
                final DatasourceItem datasourceItem = getFormValue().getDatasourceItem();
                String urlFromDs = datasourceItem.getRawValues().get(browserButton.getUrlFieldId());
                if (StringUtils.isNotEmpty(urlFromDs)) {
                    url = urlFromDs;
                } else {
                    Toast.makeText(context, "Nothing to download", Toast.LENGTH_SHORT).show();
                    // Returning here means no download task is created when neither source
                    // supplies a URL.
                    return;
                }
            }
            // URLUtil.isValidUrl checks for a known scheme prefix, so text such as
            // "host/report.xlsx" with no scheme is rejected here.
            if (URLUtil.isValidUrl(url) == false) {
                Toast.makeText(context, "Can not download. Incorrect url", Toast.LENGTH_SHORT).show();
            } else {
                // The anonymous subclass adds viewer handling to the task's completion callback,
                // which receives the downloaded file.
                XLSXDownloadTask fileDownloader = new XLSXDownloadTask(context, url, true) {
                    @Override
                    protected void onPostExecute(File resultFile) {
                        // The superclass callback runs first, so the task's own completion
                        // handling finishes before the error flag is read.
                        super.onPostExecute(resultFile);
                        if (!isHasErrors()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The file is exposed through a FileProvider content URI, and the MIME
                            // type is taken from the task, so another app can open it.
                            intent.setDataAndType(FileUtils.convertUriForFileProvider(context, resultFile), getMimeType());
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // A null result means no installed app handles this URI and type, so
                            // the activity is not started.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                            } else {
                                Log.e(SBrowserDownloadFileListener.TAG, "No viewers found on device");
                                Toast.makeText(context, "No viewers found on device", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message;
                            // Failures are reported as a missing connection when the device is
                            // offline, and as a generic network error otherwise, each using a
                            // localized string with an English fallback.
                            if (!Utils.isConnected()) {
                                message = Utils.getLocalString("noInternetConnection", "No internet connection");
                            } else {
                                message = Utils.getLocalString("networkErrorTitle", "Network error");
                            }
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                fileDownloader.execute();
            }

        } else {
            super.execute();
        }
    }
}
