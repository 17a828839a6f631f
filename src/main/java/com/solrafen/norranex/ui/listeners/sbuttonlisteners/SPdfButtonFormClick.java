/*
 * Opens a PDF form for a PDF form button, either directly or by first letting the user choose
 * where the PDF comes from. When the control is not set to import from another app, the parent
 * execute runs at once. Otherwise the template is cleared and the local database is checked for a
 * saved PDF form value; the user then either reopens the saved form or picks a new source. Picking
 * a source deletes the saved record and, behind a storage permission check, opens either a system
 * content chooser or a file dialog. A picked local file becomes the template before the parent
 * execute runs; the chooser's result is matched back to this control through a request code from
 * ActivityResultBus.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.database.orm.SaveFormValueHelper;
import com.solrafen.norranex.database.orm.SaveFormValueRecord;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.FileDialog;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;

public class SPdfButtonFormClick extends SFormButtonClick {

    /**
     * Used for the database helper and the dialogs, and cast to Activity for the file dialog and
     * to TabBottomAppActivity for the content chooser, so it must be such an activity for those
     * paths.
     */
    private Context context;

    public SPdfButtonFormClick(Context context, String controlId, SFormValue formValue) {
        super(controlId, formValue);
        this.context = context;
    }

    /**
     * Returns the first SPdfFormValue in the saved record that belongs to this control. It returns
     * null when no record exists, when nothing matches, or when the query throws SQLException,
     * which is swallowed. The helper is closed in every case.
     */
    private SPdfFormValue getSavedValueForControl(String controlId) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            PdfFormControl control = PdfFormControl.getPdfControl(NorranexApplication.getConfig().getControlById(controlId));
            SaveFormValueRecord record = helper.selectOne(control.getControlId(), "");
            if (record == null) return null;
            Iterator<SValue> iterator = record.getFormValue().getValues().iterator();
            while (iterator.hasNext()) {
                SValue value = iterator.next();
                // Both checks are needed because the saved form value can hold values of other
                // types and of other controls.
                if (value instanceof SPdfFormValue && value.getControlId().equals(control.getControlId())) {
                    return (SPdfFormValue) value;
                }
            }
        } catch (SQLException e) {
        } finally {
            helper.close();
        }
        return null;
    }

    /**
     * Deletes the record found by the same query as getSavedValueForControl, so the next click
     * finds no saved form and goes straight to the source dialog. SQLException is swallowed and
     * the helper is always closed.
     */
    private void resetSavedPdfFormValue(String controlId) {
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(context);
        try {
            PdfFormControl control = PdfFormControl.getPdfControl(NorranexApplication.getConfig().getControlById(controlId));
            SaveFormValueRecord record = helper.selectOne(control.getControlId(), "");
            if (record != null) {
                helper.delete(record);
            }
        } catch (SQLException e) {
        } finally {
            helper.close();
        }
    }

    @Override
    public void execute() {
        final PdfFormControl control = PdfFormControl.getPdfControl(NorranexApplication.getConfig().getControlById(getControlId()));

        // Blanking the template clears any path set by an earlier file pick, so reopening the
        // saved form runs with an empty template. For other controls the parent execute runs and
        // no dialog is shown.
        if (control.isImportFormAnotherApp()) {
            control.setPdfFormTemplate("");
        } else {
            super.execute();
        }

        if (control.isImportFormAnotherApp()) {

            SPdfFormValue pdfFormValue = getSavedValueForControl(getControlId());
            // A saved value counts only if it has at least one PDF form field; a null value, null
            // fields or an empty field list all lead to the source dialog.
            if (pdfFormValue == null || pdfFormValue.getPdfFormFields() == null || pdfFormValue.getPdfFormFields().isEmpty()) {
                showChooseSourceDialog(control);
            } else {
                showChooseSavedOrNewDialog(control);
            }
        }
    }

    /**
     * Index 0 reopens the saved form through the parent execute, and index 1 moves on to choosing
     * a source. Cancel only closes the dialog and leaves the saved record in place.
     */
    private void showChooseSavedOrNewDialog(final PdfFormControl control) {
        final String[] items = {"Open saved form", "Select new form"};
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The qualified super call reaches the parent's execute from inside the
                        // anonymous listener; calling this class's execute would show the dialogs
                        // again.
                        SPdfButtonFormClick.super.execute();
                        break;
                    case 1:
                        showChooseSourceDialog(control);
                        break;
                }
            }
        };
        new AlertDialog.Builder(context).setItems(items, clickListener).setCancelable(true).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }


    /**
     * Tapping either item deletes the saved record right away, before the permission check or the
     * pick has finished. Index 0 opens the system chooser, and index 1 opens the file dialog.
     */
    private void showChooseSourceDialog(final PdfFormControl control) {


        final String[] items = {"From cloud storage", "From local storage"};

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetSavedPdfFormValue(getControlId());

                switch (which) {
                    case 0:
                        showIntent();
                        break;
                    case 1:
                        showFileDialog(control);
                        break;
                }
            }
        };

        new AlertDialog.Builder(context)
                .setItems(items,
                        clickListener)
                .setTitle("Select where to load PDF from")
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
    }

    private void showFileDialog(final PdfFormControl control) {
        // startFileDialog runs only through this runnable, once the permission helper calls it.
        final Runnable onPermissionGrantedRunnable = new Runnable() {
            @Override
            public void run() {
                startFileDialog(control);
            }
        };
        WriteExternalStoragePermissionHelper.checkPermission(context, onPermissionGrantedRunnable);
    }

    private void startFileDialog(final PdfFormControl control) {
        // Browsing starts in a "DIR" folder under the external storage root, and the dialog is
        // limited to the given pdf pattern.
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.setFileEndsWith("*.pdf");
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                String path = file.getAbsolutePath();
                if (!path.startsWith("file://")) {
                    path = "file://" + path;
                }
                control.setPdfFormTemplate(path);
                // The parent execute runs only after the template holds the chosen file's path.
                SPdfButtonFormClick.super.execute();
            }
        });
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    private void showIntent() {
        final Runnable onPermissionGrantedRunnable = new Runnable() {
            @Override
            public void run() {
                startIntent();
            }
        };
        WriteExternalStoragePermissionHelper.checkPermission(context, onPermissionGrantedRunnable);
    }

    /**
     * Opens the system chooser for any app that can supply a PDF. The result is handled elsewhere,
     * found through the generated request code.
     */
    private void startIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, CATEGORY_OPENABLE limits the results to content that can be
            // opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        SBundle sBundle = new SBundle(getControlId());
        // The control id and this result type are stored with the request code, so whoever handles
        // the result knows which control and which flow it belongs to.
        sBundle.getBundle().putString("activityResultType", "chooseFromAnotherApp");
        int generatedRequestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        TabBottomAppActivity tabBottomAppActivity = (TabBottomAppActivity) context;
        tabBottomAppActivity.startActivityForResult(Intent.createChooser(intent, ""),
                generatedRequestCode);
    }
}
