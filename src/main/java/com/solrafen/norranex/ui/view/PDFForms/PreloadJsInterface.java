/*
 * Bridges page JavaScript and Java. The constructor exposes this object to the given WebView under
 * the name Android, and the script calls it to fetch the PDF path, report document info and ask
 * for a password. Calls are forwarded to a WebAppListener that is set later; until then getPdfPath
 * returns an empty string and the other calls are not forwarded.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrafen.norranex.preferences.PreferenceManager;

class PreloadJsInterface {
    private static final String TAG = PreferenceManager.class.getSimpleName();
    private WebAppListener webAppListener;


    interface WebAppListener {
        String pathRequested();

        void reportPdfInfo(PdfInfo pdfInfo);

        void requestPassword(String url);
    }

    @SuppressLint("AddJavascriptInterface")
    PreloadJsInterface(WebView pdfView) {
        pdfView.addJavascriptInterface(this, "Android");
    }

    @JavascriptInterface
    public String getPdfPath() {
        return webAppListener != null ? webAppListener.pathRequested() : "";
    }

    @JavascriptInterface
    public boolean reportPdfInfo(String value) {
        PdfInfo pdfInfo = PdfInfo.fromJson(value);
        if (webAppListener != null) {
            webAppListener.reportPdfInfo(pdfInfo);
        }
        // The script gets true only when all five flags that isAnythingPermitted checks are true;
        // the info is parsed even when no listener is set.
        return !pdfInfo.permissions.isAnythingPermitted();
    }

    @JavascriptInterface
    public void requestPassword(String url) {
        if (webAppListener != null) {
            webAppListener.requestPassword(url);
        }
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }
}
