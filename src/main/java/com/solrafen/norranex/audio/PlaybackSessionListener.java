/*
 * Callbacks a bound listener receives as its session is destroyed, stopped, paused or fails.
 */
package com.solrafen.norranex.audio;

public interface PlaybackSessionListener {

	void onDestroy();

	void onStop();

	void onPause();

	void onError();
}
