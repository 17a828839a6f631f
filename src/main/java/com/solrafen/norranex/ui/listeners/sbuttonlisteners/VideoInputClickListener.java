/*
 * Handles taps on a video input control. If a value already exists, a dialog offers play, record
 * again or clear; if not, recording starts straight away. Recording first requests camera
 * permission, then opens the system video capture with the control's duration limit and quality.
 * The capture is launched with a request code generated by ActivityResultBus from the control id,
 * so the result can be matched back to this control. Playback passes the stored path to any
 * installed app that can show video.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SVideoInputView;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class VideoInputClickListener implements Executor {
    public static final String TAG = VideoInputClickListener.class.getSimpleName();

    /**
     * Must be an Activity that is also an RxPermissionDispatcherActivity, because playback,
     * recording and the rationale check all cast it.
     */
    private final Context context;
    private final VideoInput videoInput;
    private final SVideoInputView inputView;


    public VideoInputClickListener(Context context, VideoInput videoInput, SVideoInputView inputView) {
        this.context = context;
        this.videoInput = videoInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        SValue value = inputView.getValue();
        // A null or empty value means nothing has been recorded yet, so there is nothing to play
        // or clear.
        if(value != null && !value.isEmpty()) {
            edit();
        } else {
            startRecord();
        }
    }

    protected void edit() {
        // The order of these items must match the switch indices below: 0 plays, 1 records and 2
        // clears.
        String[] values = new String[] { Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString("clearButton", "Clear") };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch(which){
                    case 0:
                        startPlaying();
                        break;
                    case 1:
                        startRecord();
                        break;
                    case 2:
                        // Clearing acts on the view directly, with no confirmation step.
                        inputView.clear();
                        break;
                    default:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(values, listener).setCancelable(true).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startPlaying() {
        final Activity activity = (Activity)context;
        SVideoValue value = inputView.getValue();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String path = value.getPath();
        Uri fileUri = Uri.parse(value.getPath());
        // A path with no scheme is treated as a local file and wrapped in a FileProvider URI,
        // which needs the read grant flag so the player can open it. A path that already has a
        // scheme is passed as it is.
        if(StringUtils.isEmpty(fileUri.getScheme())) {
            fileUri = FileUtils.convertUriForFileProvider(context, new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(fileUri, "video/*");

        // Checks that some app can handle the intent before starting it, because startActivity
        // throws ActivityNotFoundException when none can.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Log.e(TAG, "No video players found on device");
            Toast.makeText(context, "No video players found on device", Toast.LENGTH_LONG).show();
        }

    }

    private void startRecord() {
        // Each CAMERA result is handled on its own. Not declared in the manifest shows an error
        // toast, granted opens the capture, and refused shows the explanation dialog only when
        // Android says a rationale should be shown. Otherwise nothing visible happens.
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context).requestPermissionResultEach(Manifest.permission.CAMERA)
                .subscribe(new Action1<PermissionResult>() {
                    @Override public void call(PermissionResult permissionResult) {
                        if (!permissionResult.isContainsInManifest()) {
                            Toast.makeText(VideoInputClickListener.this.context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (permissionResult.isGranted()) {
                            startIntent();
                            return;
                        }
                        boolean showRationale = RxPermissionDispatcher
                                .shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA);

                        if (showRationale) {
                            doShowRationale();
                        }
                    }
                });
    }

    private void startIntent() {
        final Activity activity = (Activity)context;
        String controlId = videoInput.getControlId();
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // A maximum duration of zero or less means no limit, so the extra is left out.
        if(videoInput.getMaxDuration() > 0){
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
        }

        // The quality extra is the enum's ordinal, so the order of the record quality constants
        // decides the value MediaStore receives, where 0 means low and 1 means high quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality().ordinal());

        // The request code is generated from a bundle holding the control id, which ties the
        // capture result back to this input.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));

        activity.startActivityForResult(intent, requestCode);
    }

    private void doShowRationale() {
        PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to record video")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }

}
