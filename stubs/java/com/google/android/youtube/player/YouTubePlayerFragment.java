// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (com.google.android.youtube.player, not served): its player only keeps what it is told.
package com.google.android.youtube.player;

import android.app.Fragment;

/**
 * A fragment that makes a player. There is no YouTube app here: initialize() always succeeds with
 * a player that plays nothing and only keeps the cued video and the full-screen state.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    public static YouTubePlayerFragment newInstance() {
        return new YouTubePlayerFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static final class Player implements YouTubePlayer {

        private String videoId;
        private boolean fullscreen;
        private OnFullscreenListener onFullscreenListener;

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public int getCurrentTimeMillis() {
            return 0;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen != fullscreen) {
                this.fullscreen = fullscreen;
                if (onFullscreenListener != null) {
                    onFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            onFullscreenListener = listener;
        }
    }
}
