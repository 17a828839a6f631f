/*
 * Base for clicks on a document input, and subclasses supply the dialog title, the action labels
 * and the handling of each action. An empty input opens a picker: either the local file browser
 * directly, or, for import inputs, a choice between a content request to another app and the local
 * browser. An input that already holds a value shows the subclass's action list instead. Both file
 * routes go through the write-storage permission helper first, and the chosen file is handed to
 * the view's impl.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.ui.view.FileDialog;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;

import java.io.File;

public abstract class DocumentInputClickListener implements Executor {
    protected final DocumentUploadInput input;
    protected final SDocumentInputView inputView;
    protected final Context context;

    private static final String TAG = DocumentInputClickListener.class.getSimpleName();

    public DocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
        this.context = context;
        this.input = input;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        // Hides the soft keyboard first so it does not stay over the dialog that follows.
        Utils.hideKeyboard(context, inputView);
        SValue value = inputView.getValue();
        // A null value is treated like an empty one, so the user is asked to pick a document.
        if (value == null || value.isEmpty()) {
            chooseDocument();
        } else {
            showDocumentActions();
        }
    }

    protected void chooseDocument() {
        // Inputs that are not used for import skip the choice and go straight to the local
        // browser.
        if (!input.isUseForImport()) {
            startFileDialog();
        } else {
            // The label order matches the switch below: 0 asks another app, 1 opens the local
            // browser.
            final String[] items = {"From cloud storage", "From local storage"};
            final android.content.DialogInterface.OnClickListener mAddPhotoClick = new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            createIntent();
                            break;
                        case 1:
                            startFileDialog();
                            break;
                    }
                }
            };
            String title = getChooseDialogTitle();
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context)
                    .setItems(items, mAddPhotoClick)
                    .setTitle(title)
                    .setCancelable(true)
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    protected abstract String getChooseDialogTitle();
    protected abstract String[] getDocumentActions();
    /**
     * Receives the index the user tapped in the array from getDocumentActions, so the two must
     * stay in the same order.
     */
    abstract void processDocumentAction(int index);

    private void showDocumentActions() {
        String[] variants = getDocumentActions();
        DialogInterface.OnClickListener mAddPhotoClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                processDocumentAction(which);
            }
        };

        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context)
                .setItems(variants, mAddPhotoClick)
                .setCancelable(true)
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        alertDialog.show();
    }

    private void createIntent() {
        // Like the local route, the content request is started only through the permission
        // helper's Runnable.
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                startIntent();
            }
        });
    }

    private void startIntent() {
        Intent intent;
        intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME type comes from the view's impl, so each kind of document input decides which
        // content other apps may offer.
        intent.setType(inputView.getImpl().getMimeType());
        // The SBundle keyed by the control id is registered with ActivityResultBus, and the
        // returned request code links the result back to this input.
        SBundle sBundle = new SBundle(input.getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        Activity activity = (Activity) context;
        Intent chooserIntent = Intent.createChooser(intent, "");

        // The activity starts only when the package manager resolves the chooser intent; otherwise
        // the user gets a toast and nothing is launched.
        if (chooserIntent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivityForResult(chooserIntent, requestCode);
        } else {
            Log.e(TAG, "No document sources found on device");
            Toast.makeText(context, "No document sources found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startFileDialog() {
        WriteExternalStoragePermissionHelper.checkPermission(context, new Runnable() {
            @Override
            public void run() {
                openFileStorage();
            }
        });
    }

    private void openFileStorage() {
        File mPath = new File(Environment.getExternalStorageDirectory() + "//DIR//");
        FileDialog fileDialog = new FileDialog((Activity) context, mPath);
        // The file mask also comes from the view's impl, matching the MIME type used for the
        // content request.
        fileDialog.setFileEndsWith(inputView.getImpl().getFileMask());
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                // The selected file goes straight to the impl, which owns how the result is
                // stored.
                inputView.getImpl().setResultFile(file);
            }
        });
        fileDialog.setSelectDirectoryOption(false);
        fileDialog.showDialog();
    }
}
