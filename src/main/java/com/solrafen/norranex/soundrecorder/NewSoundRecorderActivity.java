/*
 * Hosts a one-button recorder screen: onCreate reads the duration limit, bit rate and output file
 * from the launching intent, wires a Recorder to the level visualizer, and routes each
 * record-button tap by the recorder's current state. Recorder callbacks drive the UI through
 * onStateChanged, which swaps the record icon, shows or hides the done and reset buttons, acquires
 * a screen-dim wake lock for recording or playback, and starts or stops a once-per-second timer
 * refresh. done returns the recorded file's URI as the activity result.
 */
package com.solrafen.norranex.soundrecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public class NewSoundRecorderActivity extends AppCompatActivity implements Recorder.OnStateChangedListener {
	private static final String TAG = NewSoundRecorderActivity.class.getSimpleName();

	private ImageButton doneButton;
	private ImageButton resetButton;
	private ImageButton recordButton;
	private PowerManager.WakeLock mWakeLock;

	private Recorder recorder;
	private RecordingVisualizer visualizer;
	private TextView timer;
	private TextView maxDurationView;

	private String timeFormat;
	private int maxDuration = 0;
	/**
	 * Same value the intent builder uses for high quality, and onCreate falls back to it when the
	 * extra is absent.
	 */
	private int bitRate = 320 * 1024;

	private Handler handler = new Handler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		File file = null;
		if (intent != null) {
			// Extras are written by SoundRecorderIntentBuilder; a duration of 0 hides the limit
			// label further down.
			maxDuration = intent.getIntExtra("com.solrafen.norranex.soundrecorder.DURATION_LIMIT", 0);
			bitRate = intent.getIntExtra("com.solrafen.norranex.soundrecorder.BITRATE", 320 * 1024);
			Uri uri = intent.getParcelableExtra("com.solrafen.norranex.soundrecorder.OUTPUT");
			if (uri != null) {
				file = new File(uri.getPath());
			}
		}

		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SoundRecorder");
		setContentView(R.layout.recorder_activity);

		timeFormat = getResources().getString(R.string.timer_format);
		recorder = new Recorder();
		recorder.setMaxDuration(maxDuration);
		recorder.setOnStateChangedListener(this);
		recorder.setSampleFile(file);
		if (savedInstanceState != null) {
			recorder.restoreState(savedInstanceState);
		}

		recordButton = (ImageButton) this.findViewById(R.id.recordButton);
		resetButton = (ImageButton) this.findViewById(R.id.resetButton);
		doneButton = (ImageButton) this.findViewById(R.id.doneButton);
		visualizer = (RecordingVisualizer) this.findViewById(R.id.vumeter);
		timer = (TextView) this.findViewById(R.id.timer);
		maxDurationView = (TextView) this.findViewById(R.id.maxDurationView);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recordButtonClick();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});

		// Must run after setOnStateChangedListener(this): the visualizer wraps whatever listener
		// is registered and forwards to it, so registering the activity later would replace the
		// wrapper and the meter would never start.
		visualizer.attachRecorder(recorder);

		if (maxDuration > 0) {
			setTimeToView(maxDurationView, maxDuration);
			maxDurationView.setVisibility(View.VISIBLE);
		} else {
			maxDurationView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopUpdating();
	}

	@Override
	protected void onStop() {
		recorder.stop();
		super.onStop();
	}

	private void stopUpdating() {
		// Removes every pending updater post, then refreshes once so the timer shows the final
		// value rather than the last tick.
		handler.removeCallbacksAndMessages(null);
		updateTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 1 = recording state
		if (recorder != null && recorder.state() != 1) {
			startUpdating();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		recorder.saveState(outState);
	}

	private boolean startUpdating() {
		return handler.post(updater);
	}

	private Runnable updater = new Runnable() {
		@Override
		public void run() {
			updateTime();
			// Reposts itself, giving one refresh per second until stopUpdating clears the handler.
			handler.postDelayed(updater, 1000);
		}
	};

	private void done() {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(recorder.sampleFile())));
		finish();
	}

	private void reset() {
		resetButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				recorder.delete();
			}
		}, 300);
	}

	// Recorder states: 0 = idle, 1 = recording, 2 = playing
	private void recordButtonClick() {
		// The button cycles: a tap while playing stops playback, idle with a sample plays it, idle
		// with no sample starts recording, and anything else (recording) stops. So record, tap to
		// stop, then tap again to play the take.
		if (recorder.state() == 2) {
			recorder.stopPlayback();
		} else if (recorder.state() == 0 && recorder.sampleLength() > 0) {
			recorder.startPlayback();
		} else if (recorder.state() == 0 && recorder.sampleLength() == 0) {
			recorder.startRecording(bitRate, this);
		} else {
			recorder.stop();
		}
	}

	@Override
	public void onStateChanged(int state) {
		switch (state) {
			case 2:
				// Playing keeps the screen on and shows the icon that setRecordButtonState maps to
				// 1, the pause icon.
				mWakeLock.acquire();
				setRecordButtonState(1);
				break;
			case 0:
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				// After a stop, a non-empty sample reveals done and reset and turns the button
				// into play; an empty one restores the mic icon.
				boolean isVisible = recorder.sampleLength() != 0;
				setContentButtonsVisibility(isVisible);
				setRecordButtonState(isVisible ? 2 : 0);
				stopUpdating();
				break;
			case 1:
				mWakeLock.acquire();
				startUpdating();
				setContentButtonsVisibility(false);
				setRecordButtonState(1);
				break;
		}
	}

	private void setRecordButtonState(int state) {
		Log.d(TAG, "Set record button state " + state);
		switch (state) {
			case 0:
				recordButton.setImageResource(R.drawable.ic_mic);
				break;
			case 2:
				recordButton.setImageResource(R.drawable.ic_play);
				break;
			case 1:
				recordButton.setImageResource(R.drawable.ic_pause);
				break;
		}
	}

	private void setContentButtonsVisibility(boolean isVisible) {
		doneButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		resetButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onError(int error) {
		setContentButtonsVisibility(false);
		Resources res = getResources();

		String message = null;
		switch (error) {
			// Codes without a case leave message null, so no dialog appears, though done and reset
			// are still hidden.
			case 1:
				message = res.getString(R.string.error_sdcard_access);
				break;
			case 2:
				// fall through
			case 3:
				message = res.getString(R.string.error_app_internal);
				break;
			case 4:
				message = res.getString(R.string.error_file_not_specified);
				break;
		}
		if (message != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error_dialog_title)
					.setMessage(message)
					.setPositiveButton(R.string.button_ok, null)
					.setCancelable(false)
					.show();
		}
	}


	private void updateTime() {
		// While recording the elapsed progress is shown, otherwise the stored sample's length.
		int time = (recorder.state() == 1) ? recorder.progress() : recorder.sampleLength();
		setTimeToView(timer, time);
	}

	private void setTimeToView(TextView textView, int time) {
		// Splits the value into quotient and remainder of 60 for the format string, e.g. 125
		// becomes 2 and 5.
		String timeStr = String.format(timeFormat, time / 60, time % 60);
		textView.setText(timeStr);
	}
}
