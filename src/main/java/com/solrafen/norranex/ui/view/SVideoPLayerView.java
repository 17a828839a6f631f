package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.values.SVideoValue;

import org.apache.commons.lang3.StringUtils;

public class SVideoPLayerView extends ImageIconInputView<SVideoValue> {
    private static final String TAG = SVideoPLayerView.class.getName();

    SVideoValue value;

    /**
     * Required is always false because this control only displays a video.
     */
    public static SVideoPLayerView createView(Context context, VideoPlayer videoPlayer) {
        final SVideoPLayerView sAudioPlayerView = new SVideoPLayerView(context);
        sAudioPlayerView.setControlId(videoPlayer.getControlId());
        sAudioPlayerView.setFrame(videoPlayer.getFrame());
        sAudioPlayerView.setRequired(false);
        return sAudioPlayerView;
    }

    public SVideoPLayerView(Context context) {
        super(context);
    }

    @Override
    public SVideoValue getValue() {
        return value;
    }

    @Override
    public void setValue(SVideoValue sVideoValue) {
        // A null argument becomes a new SVideoValue, so value is not null once setValue has run.
        value = sVideoValue != null ? sVideoValue.clone(getControlId()) : new SVideoValue();
        if (this.value.isEmpty()) {
            setIconResourceId(R.drawable.not_found_icon);
            hideImage();
        } else {
            setIconResourceId(R.drawable.ic_play_circle_outline_black_72dp);
            if (StringUtils.isNotEmpty(this.value.getThumbnail())) {
                showImage(this.value.getThumbnail(), false);
            }
        }
        super.setValue(sVideoValue);
        showIcon();
    }

    @Override
    protected void onClickInternal(View v) {
        if (value != null && !value.isEmpty()) {
            // The context must be a TabBottomAppActivity; this cast sits outside the try block, so
            // any other context throws.
            final TabBottomAppActivity activity = (TabBottomAppActivity) getContext();

            final Intent intentToVideo = new Intent(Intent.ACTION_VIEW);
            try {
                final String path = value.getPath();
                final Uri uri = Uri.parse(path);
                intentToVideo.setDataAndType(uri, "video/*");
                // Checking for a handler first means a device without a video app gets a message
                // instead of a failed start.
                if (intentToVideo.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intentToVideo);
                } else {
                    Log.e(TAG, "No video players found on device");
                    Toast.makeText(activity, "No video players found on device", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Any failure while parsing the path or starting the player ends with a short
                // toast.
                Toast.makeText(getContext(), "Invalid video URL", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
