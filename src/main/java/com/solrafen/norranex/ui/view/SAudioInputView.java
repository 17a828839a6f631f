/*
 * Shows a tappable icon for an audio control and holds its SAudioValue. createView copies the id,
 * frame and required flag from the AudioInput, and a click is handed to sButtonClickListener. The
 * recording comes back through onActivityResult, which moves the recorded file into app media
 * storage and passes the result to setValue. setValue switches the icon between microphone (empty)
 * and play (recorded) and notifies the SViewListener when it wants updates.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.common.io.Files;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAudioValue;

import java.io.File;
import java.io.IOException;

public class SAudioInputView extends ImageIconInputView<SAudioValue> implements SView<SAudioValue>, WaitActivityResult {
    private static final String TAG = SAudioInputView.class.getSimpleName();

    private SAudioValue value;
    AudioInput audioInput;

    public static SAudioInputView createView(Context context, AudioInput audioInput) {
        SAudioInputView view = new SAudioInputView(context);
        view.setControlId(audioInput.getControlId());
        view.setFrame(audioInput.getFrame());
        view.audioInput = audioInput;
        view.setRequired(audioInput.isRequired());

        return view;
    }

    public SAudioInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setIconResourceId(R.drawable.ic_mic_black_72dp);
    }

    @Override
    public SAudioValue getValue() {
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SAudioValue value) {
        // The argument must be non-null, because clone is called on it directly. The icon is
        // chosen before super.setValue and refreshIcon so the refreshed image matches the new
        // emptiness.
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            setIconResourceId(R.drawable.ic_mic_black_72dp);
        } else {
            setIconResourceId(R.drawable.ic_play_circle_outline_black_72dp);
        }
        super.setValue(this.value);
        refreshIcon();
        if (getSViewListener().wantReceive()) {
                getSViewListener().onValueChanged(this);
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Only results whose bundle carries this control id and RESULT_OK are handled; every path
        // returns false, even after a successful save.
        if (!getControlId().equals(bundle.getControlId())) {
            return false;
        }

        if (bundle.getResultCode() != Activity.RESULT_OK) {
            return false;
        }

        SAudioValue temporaryValue = new SAudioValue(getControlId());
        temporaryValue.setEmpty(true);
        Cursor cursor = null;
        boolean success = true;

        try {
            Uri audioUri = bundle.getData().getData();
            String audioPath = audioUri.getPath();

            File recordFile = new File(audioPath);
            // The target name is the control id plus .m4a, e.g. control "voice1" is stored as
            // voice1.m4a in the media directory, so all recordings for one control use the same
            // name.
            File audioFile = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".m4a");
            Files.move(recordFile, audioFile);
            temporaryValue.setPath(audioFile.getAbsolutePath());
            temporaryValue.setEmpty(false);
        } catch (IOException ex) {
            Log.e(TAG, "on saving audio", ex);
            success = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!success) {
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
        } else {
            setValue(temporaryValue);
            notifyUserInputListener();
        }
        return false;
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) sButtonClickListener.onSButtonClick(this);
    }
}
