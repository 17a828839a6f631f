// Stand-in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player, not served).
package com.google.android.youtube.player;

/**
 * A player of YouTube videos, as the app drives it.
 */
public interface YouTubePlayer {

    /** The app lays itself out for full screen (no automatic orientation change). */
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

    void setFullscreenControlFlags(int flags);

    void setShowFullscreenButton(boolean show);

    void cueVideo(String videoId);

    int getCurrentTimeMillis();

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    /** Something that makes players, such as YouTubePlayerFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }
}
