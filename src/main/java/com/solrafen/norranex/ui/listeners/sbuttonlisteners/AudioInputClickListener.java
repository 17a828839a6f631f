/*
 * With no recorded value a click goes straight to recording; otherwise a dialog offers play,
 * record again or clear. Recording first asks for the microphone permission, then creates a new
 * .m4a file in the app's media storage. It then starts the sound recorder for a result, under a
 * request code from ActivityResultBus tied to the control id. Playing hands the stored path to an
 * audio player, going through a file provider when the path has no scheme.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.SAudioInputView;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * The audio input: records a sound with the sound recorder (soundrecorder/NewSoundRecorderActivity);
 * with a recorded sound, plays it, records another one or clears it. The record comes back to the
 * input (SAudioInputView.onActivityResult) as the file uri of the result.
 */
public class AudioInputClickListener implements Executor {
    public static final String TAG = AudioInputClickListener.class.getSimpleName();

    private final Context context;
    private final AudioInput audioInput;
    private final SAudioInputView inputView;

    public AudioInputClickListener(Context context, AudioInput audioInput, SAudioInputView inputView) {
        this.context = context;
        this.audioInput = audioInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        SAudioValue value = inputView.getValue();
        // A null value and a value marked empty both count as having no recording.
        if (value != null && !value.isEmpty()) {
            edit();
        } else {
            startRecord();
        }
    }

    protected void edit() {
        // The order of these labels sets the indexes handled below: 0 plays, 1 records, 2 clears.
        String[] values = new String[]{Utils.getLocalString("playButton", "Play"), Utils.getLocalString("recordButton", "Record"), Utils.getLocalString("clearButton", "Clear")};

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        startPlaying();
                        break;
                    case 1:
                        startRecord();
                        break;
                    case 2:
                        clear();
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

    private void clear() {
        // Clearing sets a new value with the empty flag on, keyed by the control id, rather than
        // setting null.
        SAudioValue value = new SAudioValue(audioInput.getControlId());
        value.setEmpty(true);
        inputView.setValue(value);
    }

    private void startPlaying() {
        // The context must be an Activity here, since it is cast for startActivity.
        final Activity activity = (Activity) context;
        SAudioValue value = inputView.getValue();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String path = value.getPath();
        Uri fileUri = Uri.parse(path);
        // A path without a scheme, such as /files/media/a.m4a, is a plain file path. It is turned
        // into a file-provider content uri, and the player is granted read permission for it. A
        // path that already has a scheme is passed on as it is.
        if (StringUtils.isEmpty(fileUri.getScheme())) {
            fileUri = FileUtils.convertUriForFileProvider(context, new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(fileUri, "audio/*");

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Log.e(TAG, "No audio players found on device");
            Toast.makeText(context, "No audio players found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void startRecord() {
        // The recorder is started only from the Runnable given to the permission helper, after the
        // RECORD_AUDIO check.
        WriteExternalStoragePermissionHelper.checkPermission(context, Manifest.permission.RECORD_AUDIO,
                "Microphone permission is needed to record audio", new Runnable() {
                    @Override
                    public void run() {
                        startIntent();
                    }
                });
    }

    private void startIntent() {
        final Activity activity = (Activity) context;
        String controlId = audioInput.getControlId();
        // The file name joins the control id and the current time in milliseconds. For example,
        // control id memo1 at time 123456 gives memo1_123456.m4a, so later recordings of the input
        // get different names.
        File recordFile = InternalStorageProvider.getInstance().getAppStorage().media()
                .newFile(controlId + "_" + System.currentTimeMillis() + ".m4a");

        // The recorder gets the input's maximum duration, the mapped quality and a file uri of the
        // new file to write into.
        Intent intent = new SoundRecorderIntentBuilder(context)
                .setMaxDuration(audioInput.getMaxDuration())
                .setQuality(getQuality())
                .setFile(Uri.fromFile(recordFile))
                .build();

        // The SBundle holding the control id is registered under this code, so the result can be
        // delivered back to the matching input.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(controlId));

        activity.startActivityForResult(intent, requestCode);
    }

    private int getQuality() {
        // LOW and HIGH map to their recorder constants; MEDIUM and any other value fall back to
        // the average quality.
        switch (audioInput.getRecordQuality()) {
            case LOW:
                return SoundRecorderIntentBuilder.QUALITY_LOW;
            case HIGH:
                return SoundRecorderIntentBuilder.QUALITY_HIGH;
            case MEDIUM:
            default:
                return SoundRecorderIntentBuilder.QUALITY_AVERAGE;
        }
    }
}
