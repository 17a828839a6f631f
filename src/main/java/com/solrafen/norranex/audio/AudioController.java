/*
 * Singleton that drives one shared MediaPlayer for every playback session and tracks its lifecycle
 * in AudioPlayerState. Callers get a PlaybackSession from createPlaybackSession, and its play,
 * pause, stop and seekTo calls route back into this controller. The controller keeps at most one
 * current session and tells it about stops, pauses and errors. Playback runs setDataSource, then
 * prepareAsync, and onPrepared starts the player after requesting audio focus. Completion stops
 * and rewinds the player, errors reset it, and losing focus pauses it. Several checks compare
 * states with compareTo, so the order of the enum constants is part of the logic.
 */
package com.solrafen.norranex.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AudioController
        implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private static final String TAG = AudioController.class.getSimpleName();
    private static AudioController instance;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private AudioPlayerState playerState;
    private PlaybackSession playbackSession;

    /**
     * Created lazily under a class lock with a second null check. It keeps the application context
     * rather than the caller's context.
     */
    public static AudioController getInstance(Context applicationContext) {
        if (instance == null) {
            synchronized (AudioController.class) {
                if (instance == null) {
                    instance = new AudioController(applicationContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initMediaPlayer();
    }

    /**
     * Builds a new player wired to this controller's prepared, completion and error callbacks and
     * marks it NOT_INITIALIZED. releasePlayer also calls it, because a released MediaPlayer cannot
     * be reused.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    /**
     * A null session resets the player and drops the current session. A session whose track id
     * matches the current one resumes. Any other session first resets the player and destroys the
     * old session, which fires its listener's onDestroy, and only then is prepared.
     */
    private void play(PlaybackSession session) {
        if (session == null) {
            reset();
            destroyPlaybackSession();
        } else {
            Log.d(TAG, "Play track Id = " + session.getTrack().getId());
            boolean isSameTrack = playbackSession != null
                    && session.getTrack().getId().equals(playbackSession.getTrack().getId());
            if (isSameTrack) {
                resume(session);
            } else {
                reset();
                destroyPlaybackSession();
                playbackSession = session;
                prepareAndPlay(playbackSession);
            }
        }
    }

    private void resume(PlaybackSession session) {
        // PREPARED and every later state (PLAYING, PAUSED, STOPPED) can start directly. Earlier
        // states need a data source and a prepare first.
        if (mediaPlayer != null && playerState.compareTo(AudioPlayerState.PREPARED) >= 0) {
            startPlayer();
        } else {
            if (!AudioPlayerState.NOT_INITIALIZED.equals(playerState)) {
                reset();
            }
            playbackSession = session;
            prepareAndPlay(playbackSession);
        }
    }

    private void startPlayer() {
        Log.d(TAG, "Start player for trackId = " + playbackSession.getTrack().getId());
        // Focus is requested on every start, and pausePlayer gives it back.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (mediaPlayer.isPlaying()) {
            Log.d(TAG, "Media player is playing");
        } else {
            try {
                mediaPlayer.start();
                playerState = AudioPlayerState.PLAYING;
            } catch (IllegalStateException ex) {
                Log.d(TAG, "Error start player", ex);
            }
        }
    }

    public PlaybackSession createPlaybackSession(AudioTrack track) {
        return new PlaybackSessionImpl(track);
    }

    private void destroyPlaybackSession() {
        if (playbackSession != null) {
            playbackSession.destroy();
            playbackSession = null;
        }
    }

    /**
     * States before PREPARING have nothing loaded, so nothing is notified. A player still
     * preparing is released and rebuilt. Any other player is paused and rewound, so it stays
     * prepared for the next start.
     */
    private void stop() {
        if (playerState.compareTo(AudioPlayerState.PREPARING) < 0) {
            Log.d(TAG, "Player is not initialized");
        } else {
            if (AudioPlayerState.PREPARING.equals(playerState)) {
                releasePlayer();
            } else {
                stopPlayer();
            }
            notifyStopped();
        }
    }

    private void reset() {
        // A player in the middle of prepareAsync is released and rebuilt instead of reset. Both
        // branches end in NOT_INITIALIZED.
        if (AudioPlayerState.PREPARING.equals(playerState)) {
            releasePlayer();
        } else {
            resetPlayer();
        }
    }

    private void pause() {
        // A second pause while already PAUSED pauses the player again and notifies the listener
        // again.
        if (AudioPlayerState.PLAYING.equals(playerState) || AudioPlayerState.PAUSED.equals(playerState)) {
            Log.d(TAG, "Pause player");
            pausePlayer();
            notifyPaused();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        playerState = AudioPlayerState.PREPARED;
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "on error: " + what + ", " + extra);
        reset();
        notifyError();
        return true;
    }

    private void notifyStopped() {
        if (playbackSession != null) {
            playbackSession.notifyStop();
        }
    }

    private void notifyPaused() {
        if (playbackSession != null) {
            playbackSession.notifyPaused();
        }
    }

    private void notifyError() {
        if (playbackSession != null) {
            playbackSession.notifyError();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // regained focus
                break;
            // Permanent and transient losses both pause. Regaining focus does nothing, so playback
            // never resumes by itself.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;
        }
    }

    /**
     * Each step runs only from the state it needs: setDataSource moves NOT_INITIALIZED to
     * INITIALIZED, and prepare moves that to PREPARING. If setDataSource throws, the state does
     * not change and prepare is skipped.
     */
    private void prepareAndPlay(PlaybackSession playbackSession) {
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        if (AudioPlayerState.NOT_INITIALIZED.equals(playerState)) {
            setDataSource(playbackSession.getTrack().getUrl());
        }
        if (AudioPlayerState.INITIALIZED.equals(playerState)) {
            prepare();
        }
    }

    public void setDataSource(String path) {
        try {
            mediaPlayer.setDataSource(path);
            Log.d(TAG, "Load audio from " + path);
            playerState = AudioPlayerState.INITIALIZED;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ex) {
            Log.e(TAG, "Error set data source", ex);
        }
    }

    public void prepare() {
        try {
            mediaPlayer.prepareAsync();
            playerState = AudioPlayerState.PREPARING;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Error prepare", ex);
        }
    }

    private void pausePlayer() {
        mediaPlayer.pause();
        audioManager.abandonAudioFocus(this);
        playerState = AudioPlayerState.PAUSED;
    }

    /**
     * pause plus seekTo(0) is used instead of MediaPlayer.stop, which keeps the player prepared so
     * startPlayer can restart it.
     */
    private void stopPlayer() {
        Log.d(TAG, "Stop player");
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        playerState = AudioPlayerState.STOPPED;
    }

    private void resetPlayer() {
        Log.d(TAG, "Reset player");
        mediaPlayer.reset();
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    private void releasePlayer() {
        Log.d(TAG, "Release player");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        initMediaPlayer();
        playerState = AudioPlayerState.NOT_INITIALIZED;
    }

    public PlaybackSession getCurrentPlaying() {
        return playbackSession;
    }

    /**
     * The declaration order is relied on: for example, "at least PREPARED" covers PREPARED,
     * PLAYING, PAUSED and STOPPED.
     */
    private enum AudioPlayerState {
        NOT_INITIALIZED,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private class PlaybackSessionImpl extends PlaybackSession {

        public PlaybackSessionImpl(AudioTrack track) {
            super(track);
        }

        @Override
        public int getCurrentPosition() {
            // The position reads 0 only while PREPARING; every other state asks the player.
            return canGetCurrentPosition() ? mediaPlayer.getCurrentPosition() : 0;
        }

        private boolean isPlayerReady() {
            return playerState.compareTo(AudioPlayerState.PREPARED) >= 0;
        }

        private boolean canGetDuration() {
            return isPlayerReady();
        }

        private boolean canGetCurrentPosition() {
            return playerState != AudioPlayerState.PREPARING;
        }

        private boolean canSeekTo() {
            return playerState == AudioPlayerState.PREPARED || playerState == AudioPlayerState.PLAYING
                    || playerState == AudioPlayerState.PAUSED;
        }

        @Override
        public int getDuration() {
            return canGetDuration() ? mediaPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            // True for PREPARING, PREPARED and PLAYING, so a session counts as playing while it is
            // still preparing.
            return playerState.compareTo(AudioPlayerState.PREPARING) >= 0
                    && playerState.compareTo(AudioPlayerState.PAUSED) < 0;
        }

        @Override
        public void play() {
            // Passing this session lets the controller compare track ids with the current session.
            AudioController.this.play(this);
        }

        @Override
        public void pause() {
            AudioController.this.pause();
        }

        @Override
        public void stop() {
            AudioController.this.stop();
        }

        @Override
        public void seekTo(int time) {
            if (canSeekTo()) {
                mediaPlayer.seekTo(time);
            }
        }
    }
}
