/*
 * Shows a full-screen dialog with no title and a centered spinner that the user cannot cancel. The
 * static show method creates and shows the fragment, and onCreateDialog builds its window; the
 * caller keeps the returned fragment to close it.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress indicator without text that covers the whole screen and takes every touch until it is
 * dismissed (form submit without messages, OAuth start).
 */
public class FullScreenProgressDialog extends DialogFragment {

    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog();
        // Marked non-cancelable at fragment level so Back does not close it; the fragment is
        // tagged with the class's simple name.
        dialog.setCancelable(false);
        dialog.show(activity.getFragmentManager(), FullScreenProgressDialog.class.getSimpleName());
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(getActivity());
        ProgressBar progressBar = new ProgressBar(getActivity());
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCancelable(false);
        // Together with setCancelable(false), this keeps both Back and touches outside the content
        // from closing the dialog.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background and a MATCH_PARENT window let the dialog span the screen
            // while only the spinner is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }
}
