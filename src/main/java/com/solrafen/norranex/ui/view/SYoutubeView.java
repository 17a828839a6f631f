/*
 * Embeds a YouTube player for one configured control and plays the video whose id is the text of
 * its SValue. The constructor takes the control's frame from the application config and places a
 * player fragment into the inflated container, tagged with the control id. setValue then starts
 * initialization, and the success callback cues the video. Entering fullscreen hands playback to
 * an external viewer through startActivityForResult, and the matching onActivityResult, keyed by
 * control id, takes the embedded player back out of fullscreen.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.ActivityLifecycleListener;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.interfaces.ViewLifecycleListener;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public class SYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, ActivityLifecycleListener, ViewLifecycleListener, SView, WaitActivityResult {

	private static final String TAG = SYoutubeView.class.getName();
	YouTubePlayer player;
	boolean fullScreen = false;
	String controlId;
	NorranexFrame frame;
	private SValue sValue;
	private YouTubePlayerFragment fragment;
	/**
	 * Set on successful initialization and cleared on failure or pause, so onPause pauses the
	 * fragment at most once per initialization.
	 */
	private boolean isInitialized = false;

	public SYoutubeView(Context context, String controlId) {
		super(context);
		Control norranexButton = NorranexApplication.getConfig().getControlById(controlId);
		this.controlId = controlId;
		this.frame = norranexButton.getFrame();
		Activity activity = (Activity) getContext();
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		layoutInflater.inflate(R.layout.youtube_layer, this, true);

		fragment = YouTubePlayerFragment.newInstance();
		// The control id doubles as the fragment tag so onDestroyView can confirm the fragment is
		// still registered before removing it.
		activity.getFragmentManager().beginTransaction().replace(R.id.youtube_container, fragment, controlId).commit();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
		isInitialized = true;
		// For a restored player none of this setup runs: no video is cued, no fullscreen listener
		// is set and the player field is not updated.
		if (!wasRestored) {
			player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
			player.setShowFullscreenButton(true);
			final String videoId = getValue().getTextValue();
			player.cueVideo(videoId);
			YouTubePlayer.OnFullscreenListener onFullscreenListener = new YouTubePlayer.OnFullscreenListener() {
				@Override
				public void onFullscreen(boolean b) {
					// Only the first fullscreen request launches the external viewer; any other
					// call, including a repeat while fullScreen is already set, forces the player
					// back out of fullscreen.
					if (b && !fullScreen) {
						fullScreen = true;
						Activity activity = (Activity) getContext();
						// The start offset is whole seconds: 95500 ms becomes 95 by integer
						// division, giving #t=95.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId + "#t=" + player.getCurrentTimeMillis() / 1000));
						intent.putExtra("finish_on_ended", true);
						intent.putExtra("force_fullscreen", true);

						SBundle sBundle = new SBundle(getControlId());
						// The request code is generated from a bundle carrying this control id,
						// which onActivityResult later compares with its own.
						int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
						activity.startActivityForResult(intent, requestCode);
					} else {
						player.setFullscreen(false);
						fullScreen = false;
					}
				}
			};
			player.setOnFullscreenListener(onFullscreenListener);
			this.player = player;
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		isInitialized = false;
		Toast.makeText(getContext(), "error", Toast.LENGTH_SHORT).show();
		// Recoverable errors get the player's own error dialog with request code 1; others get
		// only a long toast naming the result.
		if (result.isUserRecoverableError()) {
			result.getErrorDialog((Activity) getContext(), 1).show();
		} else {
			String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", result.toString());
			Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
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
	public SValue getValue() {
		return sValue;
	}

	@Override
	public void setValue(SValue value) {
		if (value != null) {
			this.sValue = value;
			String key = this.getContext().getString(R.string.youtubeDeveloperKey);
			// Each non-null value triggers a new initialization with the developer key from
			// resources; a null value is ignored and keeps the previous one.
			fragment.initialize(key, this);
		}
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
	public void setSViewListener(SViewListener sViewListener) {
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
	public void onDestroyView() {
		// Skips removal while the fragment is already being removed or its activity is finishing;
		// commitAllowingStateLoss lets the removal proceed even after state was saved.
		if (fragment != null && !fragment.isRemoving() && (fragment.getActivity() == null || !fragment.getActivity().isFinishing())) {
			Activity activity = (Activity) getContext();
			FragmentManager fragmentManager = activity.getFragmentManager();
			if (fragmentManager != null && fragmentManager.findFragmentByTag(getControlId()) != null) {
				fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPause() {
		if (isInitialized) {
			isInitialized = false;
			fragment.onPause();
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onActivityResult(SBundle sbundle) {
		// Returns true only when the bundle's control id matches this view's; the player leaves
		// fullscreen only if it was stored.
		if (getControlId().equals(sbundle.getControlId())) {
			if (player != null) {
				player.setFullscreen(false);
			}
			return true;
		}
		return false;
	}
}
