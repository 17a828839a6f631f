/*
 * Adds report opening to the advanced list. showReport shows a single-choice dialog with View and
 * Share. Its OK button sends an ACTION_VIEW or ACTION_SEND intent carrying a file-provider URI for
 * the report file and the given content type. Each intent is started only if some activity
 * resolves it; otherwise the failure is logged and shown as a long toast.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.config.controls.FormReportList;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

public class SFormReportListView extends SAdvancedListView implements
        FormReportListView {
    public static final String TAG = SFormReportListView.class.getSimpleName();

    public SFormReportListView(Context context) {
        super(context);
    }

    /**
     * Unlike SAdvancedListView.createView, this sets no item edit view.
     */
    public static SFormReportListView createView(Context context, FormReportList advancedControl,
            AdvancedListPresenter presenter, DetailViewWrapper detailView) {
        SFormReportListView view = new SFormReportListView(context);
        view.init(advancedControl, presenter, detailView);
        return view;
    }

    @Override
    public void showReport(final File reportFile, final String contentType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        CharSequence[] variants = new CharSequence[] {
                Utils.getLocalString("viewReport", "View"),
                Utils.getLocalString("shareReport", "Share") };
        // Index 0 ("View") is preselected and no per-item listener is set; the choice is read only
        // when OK is pressed.
        builder.setSingleChoiceItems(variants, 0, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The checked position is read from the dialog's list view. The dialog is
                        // dismissed only for 0 or 1, so any other position leaves it open.
                        int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();
                        if (selectedPosition == 0) {
                            viewReport(reportFile, contentType);
                            dialogInterface.dismiss();
                        } else if (selectedPosition == 1) {
                            shareReport(reportFile, contentType);
                            dialogInterface.dismiss();
                        }
                    }
                });
        builder.show();
    }

    private void shareReport(File reportFile, String contentType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(contentType);
        // The stream is passed as a URI converted for the file provider, not as a raw file path.
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                FileUtils.convertUriForFileProvider(getContext(), reportFile));
        // resolveActivity returns null when no installed app handles this type, so startActivity
        // is called only when a handler exists.
        if (shareIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(shareIntent);
        } else {
            Log.e(TAG, "No applications to share a report found on device");
            Toast.makeText(getContext(), "No applications to share a report found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void viewReport(File reportFile, String contentType) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(
                FileUtils.convertUriForFileProvider(getContext(), reportFile), contentType);
        // The read grant lets the receiving app open the content URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (viewIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(viewIntent);
        } else {
            Log.e(TAG, "No applications to view a report found on device");
            Toast.makeText(getContext(), "No applications to view a report found on device", Toast.LENGTH_LONG).show();
        }
    }
}
