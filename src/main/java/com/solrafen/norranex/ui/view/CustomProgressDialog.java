/*
 * Shows a progress dialog that the user cannot cancel, with a label and either a bar with no fixed
 * end or a 0–100 percentage bar. The setters always store their value, but touch the widgets only
 * after onCreateDialog has created them. onCreateDialog then applies the stored values, so setters
 * called before showing still take effect. Label, mode and percentage are also saved into the
 * instance state and restored from it when the dialog is recreated.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;

public class CustomProgressDialog extends DialogFragment {

    private String label;
    private boolean isIntermediate;
    private int progressPercentage;
    private boolean isCreated = false;

    private TextView labelView;
    private ProgressBar nonintermediateprogressBar;
    private ProgressBar intermediateprogressBar;

    /**
     * Label and mode are set before show, so onCreateDialog picks them up. The fragment is tagged
     * with the class's simple name.
     */
    public static CustomProgressDialog show(Activity activity, String label, boolean isIntermediate) {

        CustomProgressDialog customProgressDialog = new CustomProgressDialog();

        customProgressDialog.setLabel(label);
        customProgressDialog.setIntermediate(isIntermediate);
        customProgressDialog.setCancelable(false);

        customProgressDialog.show(activity.getFragmentManager(), customProgressDialog.getClass().getSimpleName());
        customProgressDialog.setCancelable(false);

        return customProgressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogView = layoutInflater.inflate(R.layout.custom_progress_dialog, null);

        labelView = (TextView) dialogView.findViewById(R.id.label);

        nonintermediateprogressBar = (ProgressBar) dialogView.findViewById(R.id.nonintermediate_progress_bar);
        // A maximum of 100 lets setProgressPercentage pass a percentage straight through, e.g. 40
        // fills 40%.
        nonintermediateprogressBar.setMax(100);

        intermediateprogressBar = (ProgressBar) dialogView.findViewById(R.id.intermediate_progress_bar);

        // After recreation, the saved values replace whatever the fields hold.
        if (savedInstanceState != null) {
            label = savedInstanceState.getString("label");
            isIntermediate = savedInstanceState.getBoolean("isIntermediate");
            progressPercentage = savedInstanceState.getInt("progressPercentage");
        }

        // Set before the setters run so they now update the widgets, not just the fields.
        isCreated = true;

        setLabel(label);
        setIntermediate(isIntermediate);
        setProgressPercentage(progressPercentage);

        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setView(dialogView).setCancelable(false).create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("label", label);
        outState.putBoolean("isIntermediate", isIntermediate);
        outState.putInt("progressPercentage", progressPercentage);
    }

    /**
     * Exactly one bar is visible at a time; INVISIBLE keeps the hidden bar's layout space, so the
     * dialog does not change size when switching.
     */
    public void setIntermediate(boolean isIntermediate) {
        this.isIntermediate = isIntermediate;

        if (isCreated) {
            if (isIntermediate) {

                intermediateprogressBar.setVisibility(View.VISIBLE);
                nonintermediateprogressBar.setVisibility(View.INVISIBLE);
            } else {

                intermediateprogressBar.setVisibility(View.INVISIBLE);
                nonintermediateprogressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;

        if(isCreated) {
            labelView.setText(label);
        }
    }

    /**
     * Only the percentage bar is updated, but the value is kept for either mode, so it shows on
     * switching.
     */
    public void setProgressPercentage(int percentage) {
        this.progressPercentage = percentage;

        if (isCreated) {
            nonintermediateprogressBar.setProgress(percentage);
        }
    }

}
