/*
 * Lets the user choose a file for a data-upload control, either through another app or through a
 * built-in local file browser. execute continues only when the form holds a non-empty
 * SDataUploadValue for this control and the view is an SDataUploadInputView. A two-item dialog
 * then routes to sendIntent or showLocalFileDialog. The value's document type picks both the MIME
 * type for the content request and the file mask for the browser.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.FileDialog;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SDataUploadInputView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDataUploadValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;

public class DataUploadButtonListener implements Executor {

    private String controlId;
    private SFormValue formValue;
    private Context context;
    private SView view;
    /**
     * Static, so the localised labels are looked up once, when the class is initialised. Their
     * order must match the case numbers in showChooseSourceDialog.
     */
    private static final String[] actionName = new String[] {
            Utils.getLocalString("SelectFromAnotherApp", "Select from another app"),
            Utils.getLocalString("SelectFromLocalStorage", "Select from local storage"),
    };

    public DataUploadButtonListener(Context context, SView view, Control button, SFormValue formValue) {
        this.context = context;
        this.view = view;
        controlId = button.getControlId();
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // A null form, a missing or empty value, or a mismatched value or view type makes the tap
        // do nothing.
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            if (sValue != null && !sValue.isEmpty() && sValue instanceof SDataUploadValue && view instanceof SDataUploadInputView) {
                showChooseSourceDialog((SDataUploadValue) sValue, (SDataUploadInputView)view);
            }
        }
    }

    private void showChooseSourceDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        DialogInterface.OnClickListener actionsListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // item is the index into actionName: 0 asks another app for the file, 1 opens
                // local storage. Any other index is ignored.
                switch (item) {
                    case 0:
                        sendIntent(sValue);
                        break;
                    case 1:
                        showLocalFileDialog(sValue, dataUploadInputView);
                        break;
                }
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setItems(actionName, actionsListener)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * The result comes back through onActivityResult. The SBundle carries the control id plus a
     * document-type marker so that the result handler can tell which control and which path
     * produced it.
     */
    private void sendIntent(SDataUploadValue sValue) {
        Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT);
        String mimeType = getMimeType(sValue);
        newIntent.setType(mimeType);

        SBundle sBundle = new SBundle(controlId);
        sBundle.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");

        Intent chooserIntent = Intent.createChooser(newIntent, Utils.getLocalString("ExcelFileOpenedUsing", "Excel file opened using"));

        // Registers the bundle with ActivityResultBus and gets the request code that ties the
        // activity result back to it.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        // The context must be a TabBottomAppActivity, or this cast throws ClassCastException.
        TabBottomAppActivity activity = (TabBottomAppActivity) context;
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    /**
     * The local browser is opened only through WriteExternalStoragePermissionHelper, which is
     * handed the step as a Runnable.
     */
    private void showLocalFileDialog(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                openFileStorage(sValue, dataUploadInputView);
            }
        });
    }

    private void openFileStorage(final SDataUploadValue sValue, final SDataUploadInputView dataUploadInputView) {
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        // FileDialog needs an Activity, so the context must be one here as well.
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                // The chosen path is stored on the shared value before uploadFile is called on the
                // view.
                sValue.setLoadedPath(file.getPath());
                dataUploadInputView.uploadFile();
            }
        });
        fileDialog.setFileEndsWith(getFileMask(sValue));
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }

    private String getMimeType(SDataUploadValue value) {
        String mimeType;

        if (value.getDocumentType() == FileUploadInput.DocumentType.XLS) {
            mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else {
            mimeType = "*/*";
        }
        return mimeType;
    }

    private String getFileMask(SDataUploadValue value) {
        // Matches getMimeType: XLS limits the browser to "*.xlsx", other types allow "*.*".
        if (value.getDocumentType() == FileUploadInput.DocumentType.XLS) {
            return "*.xlsx";
        }
        return "*.*";
    }
}
