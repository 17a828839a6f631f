/*
 * Takes a photo for a control with the device camera app. execute requests the camera permission
 * through RxPermissionDispatcher. On each result it starts the capture, shows a rationale dialog,
 * or shows a toast when the permission is not declared in the manifest. The capture intent writes
 * to a new file in the app's photo storage. That file's URI and a result-type marker are stored in
 * an SBundle that ActivityResultBus turns into a request code. getTitle supplies a localized label
 * for this option.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class TakePhotoListener implements TitledExecutor {

    private final Context context;
    private final Control control;


    public TakePhotoListener(Context context, Control control) {
        this.context = context;
        this.control = control;
    }

    @Override
    public String getTitle() {
        return Utils.getLocalString("takePhotoOption", "Take a Photo");
    }


    @Override
    public void execute() {
        // The context must be both an RxPermissionDispatcherActivity and an Activity, since it is
        // cast to each here and later.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context)
                .requestPermissionResultEach(Manifest.permission.CAMERA)
                .subscribe(new Action1<PermissionResult>() {
                    @Override
                    public void call(PermissionResult permissionResult) {
                        if (permissionResult.isContainsInManifest()) {
                            if (permissionResult.isGranted()) {
                                startIntent();
                            } else {
                                // A denial with no rationale to show does nothing, so the capture
                                // silently does not start.
                                boolean showRationale = RxPermissionDispatcher
                                        .shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA);
                                if (showRationale) {
                                    doShowRationale();
                                }
                            }
                        } else {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed for completing photo")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }


    private void startIntent() {
        SBundle sBundle = new SBundle(control.getControlId());
        // getIntentPhoto fills sBundle before the request code is generated from it, so the bundle
        // already holds the output path and result type when registered.
        Intent intentLibrary = getIntentPhoto(sBundle, control.getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intentLibrary, requestCode);
    }

    protected Intent getIntentPhoto(SBundle sBundle, String controlId) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus ".jpg" inside the app's photo
        // storage.
        File file = InternalStorageProvider.getInstance().getAppStorage().photos().newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
        // The camera app receives a provider URI to write into, while the bundle keeps a plain
        // file URI of the same file for reading the result back.
        Uri fileUri = FileUtils.convertUriForFileProvider(context, file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // This marker in the bundle records that the result comes from a photo capture.
        sBundle.getBundle().putString("activityResultType", "takePhotoOption");
        sBundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file).toString());
        return intent;
    }
}
