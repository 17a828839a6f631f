/*
 * Plays the audio file of an SAudioValue with a play/pause toggle, stop button, seek bar and time
 * label, all tinted from the control's theme. Playback runs through a PlaybackSession from the
 * AudioController singleton, and a track is matched to this view by an id built from the file
 * path, the control and the view. setValue enables or disables the controls; enable reattaches to
 * a session that is already playing this view's track. While playing, a Runnable on updateHandler
 * refreshes the seek bar and time every second until a session callback, reset or detaching
 * removes it.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.audio.AudioController;
import com.solrafen.norranex.audio.AudioTrack;
import com.solrafen.norranex.audio.AudioUtils;
import com.solrafen.norranex.audio.PlaybackSession;
import com.solrafen.norranex.audio.PlaybackSessionListener;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.ControlTheme;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SAudioValue;

public class SAudioPLayerView extends FrameLayout implements SView<SAudioValue> {
    private static final String TAG = SAudioPLayerView.class.getSimpleName();
    private String controlId;
    /**
     * Stays DUMMY because setSViewListener ignores its argument; setValue still consults it.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private NorranexFrame frame;
    private AudioPlayer control;
    private PlaybackSession playbackSession;
    private SAudioValue value;
    private ToggleButton playPauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Every periodic refresh is posted here, and stopUpdating clears all of its pending callbacks
     * at once.
     */
    private Handler updateHandler;
    /**
     * Switched by tapping the time label; the next updateTime call picks it up.
     */
    private CountDownType countDownType = CountDownType.ELAPSED_TIME;
    private ViewPlaybackSessionListener playbackSessionListener;

    private enum CountDownType {
        ELAPSED_TIME,
        REMAINING_TIME;
    }

    /**
     * updateHandler and playbackSessionListener are assigned before the final disable(), which
     * needs updateHandler through reset and stopUpdating. The controls therefore start dimmed
     * until setValue supplies a non-empty value.
     */
    public SAudioPLayerView(Context context, AudioPlayer control) {
        super(context);
        this.control = control;
        LayoutInflater.from(context).inflate(R.layout.audio_player, this);
        playPauseButton = (ToggleButton) findViewById(R.id.play_pause_button);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timeView = (TextView) findViewById(R.id.time_view);
        customizeView();

        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen from the session's own playing state rather than the
                // toggle's checked state.
                if (playbackSession != null && playbackSession.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });

        timeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownType = countDownType == CountDownType.ELAPSED_TIME ? CountDownType.REMAINING_TIME : CountDownType.ELAPSED_TIME;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean isFromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar units are whole seconds (updateTime sets max to duration / 1000), so
                // progress 75 seeks to 75000 ms. The seek is ignored when there is no session.
                int millis = seekBar.getProgress() * 1000;
                seekTo(millis);
            }
        });

        updateHandler = new Handler();
        playbackSessionListener = new ViewPlaybackSessionListener();
        disable();
    }

    public static SAudioPLayerView createView(Context context, AudioPlayer audioPlayer) {
        SAudioPLayerView view = new SAudioPLayerView(context, audioPlayer);
        view.setControlId(audioPlayer.getControlId());
        view.setFrame(audioPlayer.getFrame());
        return view;
    }

    /**
     * Hides the optional stop button, seek bar and time label as configured. It falls back to the
     * application's button theme when the control has no color theme, and tints the buttons and
     * seek bar by multiplying with the text color.
     */
    private void customizeView() {
        if (!control.isShowStopButton()) {
            stopButton.setVisibility(GONE);
        }
        if (!control.isShowSeekBar()) {
            seekBar.setVisibility(GONE);
        }
        if (!control.isShowElapsedTime()) {
            timeView.setVisibility(GONE);
        }
        ControlTheme controlTheme = control.getColorTheme() == null ?
                NorranexApplication.getAppTheme().getButtonTheme() : control.getColorTheme();
        int foregroundColor = controlTheme.getTextColor();
        setBackgroundColor(controlTheme.getTranslucent() ? Color.TRANSPARENT : controlTheme.getBackgroundColor());
        timeView.setTextColor(foregroundColor);
        PorterDuffColorFilter foregroundFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        stopButton.getBackground().setColorFilter(foregroundFilter);
        playPauseButton.getBackground().setColorFilter(foregroundFilter);
        seekBar.getProgressDrawable().setColorFilter(foregroundFilter);
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SAudioValue getValue() {
        return value;
    }

    @Override
    public void setValue(SAudioValue value) {
        // A null argument becomes an empty value. The clone takes getControlId(), so the control
        // id must be set first, as createView does. An empty value disables the controls and drops
        // the session.
        this.value = value != null ? value.clone(getControlId()) : SAudioValue.createEmpty();
        if (this.value.isEmpty()) {
            disable();
        } else {
            enable();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Switches the controls with enable() or disable() whatever the value holds.
        super.setEnabled(enabled);
        if (enabled) {
            enable();
        } else {
            disable();
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        // do nothing
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the polling and unbinds the listener but does not stop the session, so a later
        // enable() can find it again through the controller.
        super.onDetachedFromWindow();
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    /**
     * Dims and disables every control, resets the display, then unbinds and forgets the session so
     * the next play() creates a new one.
     */
    private void disable() {
        playPauseButton.setEnabled(false);
        playPauseButton.setAlpha(0.27450982f);
        stopButton.setEnabled(false);
        stopButton.setAlpha(0.27450982f);
        seekBar.setEnabled(false);
        reset();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
        playbackSession = null;
    }

    private void enable() {
        playPauseButton.setEnabled(true);
        playPauseButton.setAlpha(1f);
        stopButton.setEnabled(true);
        stopButton.setAlpha(1f);
        seekBar.setEnabled(true);
        // When the controller's current session plays this view's track, that session is adopted
        // and polling restarts after one second. Otherwise any own session is dropped and polling
        // is stopped.
        boolean playing = isPlayingMe();
        if (playing) {
            playbackSession = AudioController.getInstance(getContext()).getCurrentPlaying();
            if (playbackSession != null) {
                playbackSession.bindListener(playbackSessionListener);
            }
        } else {
            if (playbackSession != null) {
                playbackSession.unbindListener();
            }
            playbackSession = null;
            stopUpdating();
        }
        updateTime(playbackSession);
        if (playing) {
            updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        }
        updatePlayPauseButton(playbackSession != null && playbackSession.isPlaying());
    }

    /**
     * Builds the id with the same AudioUtils.createAudioId call as play(), so a track started by
     * this view matches. When the controller has a current session, value must already be set.
     */
    private boolean isPlayingMe() {
        AudioController audioController = AudioController.getInstance(getContext());
        PlaybackSession currentPlayingSession = audioController.getCurrentPlaying();
        if (currentPlayingSession != null) {
            AudioTrack currentPlayingTrack = currentPlayingSession.getTrack();
            String currentTrackId = AudioUtils.createAudioId(value.getPath(), control, this);
            boolean isPlayingMe = currentPlayingTrack.getId().equals(currentTrackId);
            Log.d(TAG, "playing: " + currentPlayingTrack.getId() + " current = " + currentTrackId + "isPlaying = " + isPlayingMe);
            return isPlayingMe;
        } else {
            return false;
        }
    }

    /**
     * Keeps the session reference, so the next play() reuses it; reset has unbound the listener,
     * and play() binds it again.
     */
    private void stop() {
        if (playbackSession != null) {
            playbackSession.stop();
        }
        reset();
    }

    private void reset() {
        updatePlayPauseButton(false);
        updateTime(null);
        stopUpdating();
        if (playbackSession != null) {
            playbackSession.unbindListener();
        }
    }

    /**
     * Passing null removes every callback and message queued on the handler.
     */
    private void stopUpdating() {
        updateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only unchecks the toggle; polling keeps running until something calls stopUpdating.
     */
    private void pause() {
        if (playbackSession != null) {
            playbackSession.pause();
        }
        updatePlayPauseButton(false);
    }

    /**
     * A session is created only when none is held. The listener is bound on every call because
     * stop and reset unbind it, and the first time refresh comes one second later.
     */
    private void play() {
        if (playbackSession == null) {
            final AudioTrack track = new AudioTrack(value.getPath(),
                                                    AudioUtils.createAudioId(value.getPath(), control, this));
            AudioController audioController = AudioController.getInstance(getContext());
            playbackSession = audioController.createPlaybackSession(track);
        }
        playbackSession.bindListener(playbackSessionListener);
        playbackSession.play();
        updateHandler.postDelayed(new ElapsedTimeUpdater(), 1000);
        updatePlayPauseButton(true);
    }

    private void seekTo(int positionMs) {
        if (playbackSession != null) {
            playbackSession.seekTo(positionMs);
        }
    }

    /**
     * A missing session or a zero duration shows 00:00. Example: duration 125000 ms and position
     * 47500 ms give current 47, remaining 77 and seek bar max 125. Elapsed mode shows "00:47" and
     * remaining mode shows "01:17".
     */
    private void updateTime(PlaybackSession playbackSession) {
        if (playbackSession != null && playbackSession.getDuration() != 0) {
            int currentSeconds = playbackSession.getCurrentPosition() / 1000;
            int remainingSeconds = (playbackSession.getDuration() - playbackSession.getCurrentPosition()) / 1000;
            if (seekBar.getMax() != playbackSession.getDuration() / 1000) {
                seekBar.setMax(playbackSession.getDuration() / 1000);
            }
            seekBar.setProgress(currentSeconds);
            if (countDownType == CountDownType.ELAPSED_TIME) {
                showTime(currentSeconds);
            } else {
                showTime(remainingSeconds);
            }
        } else {
            showTime(0);
            seekBar.setProgress(0);
        }
    }

    private void updatePlayPauseButton(boolean isPlaying) {
        playPauseButton.setChecked(isPlaying);
    }

    /**
     * Negative input shows "--:--". Minutes are not wrapped into hours, so 3725 seconds shows
     * "62:05".
     */
    private void showTime(int timeInSeconds) {
        if (timeInSeconds >= 0) {
            timeView.setText(String.format("%02d:%02d", timeInSeconds / 60, timeInSeconds % 60));
        } else {
            timeView.setText("--:--");
        }
    }

    /**
     * Reads the controller's current session rather than the field, then posts itself again every
     * second until stopUpdating clears the queue.
     */
    private class ElapsedTimeUpdater implements Runnable {
        @Override
        public void run() {
            AudioController audioController = AudioController.getInstance(getContext());
            PlaybackSession playbackSession = audioController.getCurrentPlaying();
            updateTime(playbackSession);
            updateHandler.postDelayed(this, 1000);
        }
    }

    /**
     * onStop keeps the session reference so the final position stays shown, while onDestroy clears
     * it so the next play() builds a fresh session.
     */
    private class ViewPlaybackSessionListener implements PlaybackSessionListener {
        @Override
        public void onStop() {
            updatePlayPauseButton(false);
            updateTime(playbackSession);
            stopUpdating();
        }

        @Override
        public void onPause() {
            updatePlayPauseButton(false);
            stopUpdating();
        }

        @Override
        public void onError() {
            reset();
        }

        @Override
        public void onDestroy() {
            reset();
            playbackSession = null;
        }
    }
}
