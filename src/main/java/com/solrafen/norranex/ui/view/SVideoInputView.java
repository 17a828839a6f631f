/*
 * Provides a form control that lets the user attach a video picked through another activity,
 * stored as a copy in app media storage with a JPEG thumbnail. A click only forwards to the button
 * click listener. The pick result comes back through onActivityResult, which checks the control id
 * and result code, copies the video, builds a new value and passes it to setValue. setValue keeps
 * a private copy keyed by this control's id, switches between an empty camera icon and a thumbnail
 * with a play icon, and notifies the view listener.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.values.SVideoValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements SView<SVideoValue>, WaitActivityResult {

    private static final String TAG = SVideoInputView.class.getSimpleName();

    private SVideoValue value;

    VideoInput videoInput;

    /**
     * Copies the control id, frame and required flag from the config and keeps the config itself
     * in videoInput.
     */
    public static SVideoInputView createView(Context context, VideoInput videoInput) {
        final SVideoInputView sVideoInputView = new SVideoInputView(context);
        sVideoInputView.setControlId(videoInput.getControlId());
        sVideoInputView.setFrame(videoInput.getFrame());
        sVideoInputView.videoInput = videoInput;
        sVideoInputView.setRequired(videoInput.isRequired());
        return sVideoInputView;
    }

    public SVideoInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setIconResourceId(R.drawable.video_input_icon);
    }

    @Override
    public SVideoValue getValue() {
        // Hands out a clone so callers cannot change the stored value; returns null until setValue
        // has run.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(final SVideoValue value) {
        // The argument must not be null, so clear passes an empty value instead of null.
        this.value = value.clone(getControlId());
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.ic_videocam_black_72dp);
        } else {
            showThumbnail(this.value);
            setIconResourceId(R.drawable.ic_play_circle_outline_black_72dp);
        }
        super.setValue(this.value);

        // The listener is told of the change only when its wantReceive returns true.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }
    }

    private void showThumbnail(SVideoValue value) {
        showImage(value.getThumbnail(), false);
    }

    @Override
    @SneakyThrows
    public boolean onActivityResult(SBundle bundle) {
        // Results for other controls, or picks that did not return RESULT_OK, skip everything and
        // return false.
        if (getControlId().equals(bundle.getControlId()) &&
                bundle.getResultCode() == Activity.RESULT_OK) {
            Uri returnUri = bundle.getData().getData();
            // The target name depends only on the control id, so each pick for this control uses
            // the same name.
            File video = InternalStorageProvider.getInstance().getAppStorage().media()
                    .newFile(getControlId() + ".mp4");
            ContentResolver contentResolver = getContext().getContentResolver();
            // Copy the picked video into the app's media storage
            try {
                InputStream inputStream = contentResolver.openInputStream(returnUri);
                OutputStream outputStream = new FileOutputStream(video);
                IoUtils.copyStream(inputStream, outputStream, null);
                outputStream.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // On a failed copy the view keeps its previous value and no listener is notified.
                return false;
            }

            final SVideoValue value = new SVideoValue(getControlId());
            value.setEmpty(false);
            value.setPath(Uri.fromFile(video).getPath());

            // The old image is hidden before a thumbnail is built for the new file.
            hideImage();
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(value.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

            // If no thumbnail can be made, the value is stored with no thumbnail path.
            if(thumbnail != null) {
                FileOutputStream fos = null;
                try {
                    // The current time in milliseconds is appended so thumbnail names differ
                    // between picks; a video path ending in "abc.mp4" at time 12345 gives
                    // "abc12345.jpg".
                    String videoFileName = FilenameUtils.getBaseName(value.getPath()) + Long.toString(System.currentTimeMillis());
                    File thumbnail_file = InternalStorageProvider.getInstance().getAppStorage()
                            .thumbnails().newFile(videoFileName + ".jpg");
                    fos = new FileOutputStream(thumbnail_file);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    value.setThumbnail(thumbnail_file.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, "on creating thumbnail", e);
                } finally {
                    if (fos != null) {
                        IOUtils.closeQuietly(fos);
                    }
                }
            }

            // setValue stores a copy, updates the display and notifies the view listener; the user
            // input listener is notified after that.
            setValue(value);
            notifyUserInputListener();
        }
        // Returns false whether or not the result was handled.
        return false;
    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    /**
     * Replaces the value with an empty one, which brings back the camera icon.
     */
    public void clear() {
        final SVideoValue value = new SVideoValue(getControlId());
        value.setEmpty(true);
        setValue(value);
    }

}
