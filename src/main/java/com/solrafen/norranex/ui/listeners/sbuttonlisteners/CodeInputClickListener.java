/*
 * Asks for the camera permission and, once the check passes, builds a scanner intent from the
 * input's settings (QR mode, front camera). It then starts the scanner for a result. The request
 * code comes from ActivityResultBus with an SBundle holding the control id, and that link lets the
 * scan return to the matching input.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.view.SBundle;

/**
 * Starts the scanner for a bar/QR code input (SCodeInputView asks for it when it has no code yet or
 * the user chooses Scan); the input gets the scan in its onActivityResult.
 */
public class CodeInputClickListener implements Executor {
    public static final String TAG = CodeInputClickListener.class.getSimpleName();

    private final Context context;
    private final CodeInput codeInput;

    public CodeInputClickListener(Context context, CodeInput codeInput) {
        this.context = context;
        this.codeInput = codeInput;
    }

    @Override
    public void execute() {
        // startIntent runs from the Runnable handed to the permission helper, so the scanner is
        // launched only through that helper's callback.
        WriteExternalStoragePermissionHelper.checkPermission(context, Manifest.permission.CAMERA,
                "Camera permission is needed to use the scanner", new Runnable() {
                    @Override
                    public void run() {
                        startIntent();
                    }
                });
    }

    private void startIntent() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(context);
        if (codeInput.isQRCode()) {
            builder.qrMode();
        }
        if (codeInput.isUseFrontCamera()) {
            builder.useFrontCamera();
        }
        Intent intent = builder.build();
        // Either a null intent from the builder or the lack of an app that can handle it leads to
        // a log entry and a short toast instead of a launch. The context must be an Activity,
        // because it is cast for startActivityForResult.
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            SBundle sBundle = new SBundle(codeInput.getControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No scanners found on device");
            Toast.makeText(context, "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }
}
