/*
 * Opens a help page in a dialog. setHelpPath must be called before the dialog is shown. The path
 * is saved with the instance state, so a recreated fragment, whose fields start empty, loads the
 * same page again. onCreateDialog puts a WebView with JavaScript enabled into an alert dialog with
 * a single OK button.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrafen.norranex.utils.Utils;

/**
 * Shows the help of a pdf form: the index.html of the help package the form links to
 * (downloaded and unzipped by PdfViewer).
 */
public class HelpView extends DialogFragment {
    private String helpPath;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the field is empty until it is read back here from the saved bundle.
        if (savedInstanceState != null) {
            helpPath = savedInstanceState.getString("help-path");
        }
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(helpPath);

        return new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("help-path", helpPath);
    }

    public void setHelpPath(String helpPath) {
        this.helpPath = helpPath;
    }
}
