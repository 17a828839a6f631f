/*
 * Base class for a handle on one track's playback. The controller implements the playback methods,
 * and the package-private notify methods forward its events to a listener. The listener is held
 * through a WeakReference, so the session never keeps it alive.
 */
package com.solrafen.norranex.audio;

import java.lang.ref.WeakReference;

public abstract class PlaybackSession {

    private AudioTrack track;
    private WeakReference<PlaybackSessionListener> playbackListener;

    public PlaybackSession(AudioTrack track) {
        this.track = track;
    }

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    public AudioTrack getTrack() {
        return track;
    }

    /**
     * Binding a new listener replaces any earlier one.
     */
    public void bindListener(PlaybackSessionListener listener) {
        playbackListener = new WeakReference<>(listener);
    }

    public void unbindListener() {
        playbackListener = null;
    }

    private boolean hasListener() {
        // False after unbinding, once the listener is collected, or once its reference is
        // enqueued.
        return playbackListener != null && playbackListener.get() != null && !playbackListener.isEnqueued();
    }

    /**
     * Notifies onDestroy and then unbinds, so any notify calls after this do nothing.
     */
    void destroy() {
        if (hasListener()) {
            playbackListener.get().onDestroy();
        }
        unbindListener();
    }

    void notifyStop() {
        if (hasListener()) {
            playbackListener.get().onStop();
        }
    }

    void notifyPaused() {
        if (hasListener()) {
            playbackListener.get().onPause();
        }
    }

    void notifyError() {
        if (hasListener()) {
            playbackListener.get().onError();
        }
    }

    public abstract void seekTo(int time);
}
