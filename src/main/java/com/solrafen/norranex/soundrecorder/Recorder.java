/*
 * Drives one MediaRecorder or one MediaPlayer around a single sample file, tracks a three-value
 * state, and reports state changes and error codes to one listener. startRecording and
 * startPlayback both call stop() first, so starting either one ends whatever was running. Platform
 * callbacks (maximum duration reached, playback finished, playback error) lead back into the same
 * stop paths. stopRecording derives sampleLength from wall-clock time since sampleStart. saveState
 * and restoreState carry the file path and length through a Bundle, and a file must be set or
 * restored before recording.
 */
package com.solrafen.norranex.soundrecorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into the sample file (MPEG-4 with AAC, the ".m4a" the audio input keeps) and
 * plays the sample back.
 * States: 0 = idle, 1 = recording, 2 = playing. Errors: 1 = the file cannot be written or read,
 * 2 = internal error, 3 = the microphone is taken by a call, 4 = no file was given.
 * Lengths and the maximal duration are in seconds.
 */
public class Recorder implements MediaRecorder.OnInfoListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private static final String TAG = Recorder.class.getSimpleName();

	static final String SAMPLE_PATH_KEY = "sample_path";
	static final String SAMPLE_LENGTH_KEY = "sample_length";

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;

	public static final int NO_ERROR = 0;
	public static final int SDCARD_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;
	public static final int IN_CALL_RECORD_ERROR = 3;
	public static final int FILE_NOT_SPECIFIED_ERROR = 4;

	private static final int SAMPLING_RATE = 44100;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private OnStateChangedListener onStateChangedListener;

	private int state = IDLE_STATE;
	private long sampleStart = 0;  // when the latest recording or playback started
	private int sampleLength = 0;  // length of the recorded sample
	private File sampleFile;
	/**
	 * Seconds; only a value above 0 is passed on to the MediaRecorder, so 0 or a negative value
	 * means no limit.
	 */
	private int maxDuration = 0;

	private MediaRecorder recorder;
	private MediaPlayer player;

	public Recorder() {
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public void setSampleFile(File sampleFile) {
		this.sampleFile = sampleFile;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		onStateChangedListener = listener;
	}

	public OnStateChangedListener getOnStateChangedListener() {
		return onStateChangedListener;
	}

	/**
	 * The path is written only when a file is set, while the length is always written. A bundle
	 * saved without a file therefore makes restoreState return early and change nothing.
	 */
	public void saveState(Bundle recorderState) {
		if (sampleFile != null) {
			recorderState.putString(SAMPLE_PATH_KEY, sampleFile.getAbsolutePath());
		}
		recorderState.putInt(SAMPLE_LENGTH_KEY, sampleLength);
	}

	/**
	 * Takes back the sample of a saved state when its file is still there (the listener is not told).
	 */
	public void restoreState(Bundle recorderState) {
		String samplePath = recorderState.getString(SAMPLE_PATH_KEY);
		if (samplePath == null) {
			return;
		}
		// -1 is the default for a missing key, so a bundle without a length is ignored as a whole
		// rather than half restored.
		int length = recorderState.getInt(SAMPLE_LENGTH_KEY, -1);
		if (length == -1) {
			return;
		}
		File file = new File(samplePath);
		if (!file.exists()) {
			return;
		}
		sampleFile = file;
		sampleLength = length;
	}

	/**
	 * Returns 0 unless recording, so a caller polling for a level meter never reaches the recorder
	 * while it is null.
	 */
	public int getMaxAmplitude() {
		if (state != RECORDING_STATE) {
			return 0;
		}
		return recorder.getMaxAmplitude();
	}

	public int state() {
		return state;
	}

	/**
	 * @return the seconds since the recording or the playback started
	 */
	public int progress() {
		if (state == RECORDING_STATE || state == PLAYING_STATE) {
			// Integer division truncates: 2999 ms since the start reports 1, and 3000 ms reports
			// 3.
			return (int) ((System.currentTimeMillis() - sampleStart) / 1000);
		}
		return 0;
	}

	public int sampleLength() {
		return sampleLength;
	}

	public File sampleFile() {
		return sampleFile;
	}

	/**
	 * Stops and removes the recorded sample; the next recording goes to the same file.
	 */
	public void delete() {
		// Stopping first makes the recorder or player let go of the file before it is deleted.
		stop();
		if (sampleFile != null && sampleFile.exists() && !sampleFile.delete()) {
			Log.w(TAG, "Cannot delete " + sampleFile);
		}
		sampleLength = 0;
		// Calls signalStateChanged directly instead of setState, so the listener hears IDLE even
		// when the state was already idle and setState would have dropped it.
		signalStateChanged(IDLE_STATE);
	}

	public void startRecording(int bitRate, Context context) {
		// Ends any running recording or playback, so at most one of recorder and player is live at
		// a time.
		stop();

		if (sampleFile == null) {
			setError(FILE_NOT_SPECIFIED_ERROR);
			return;
		}
		File dir = sampleFile.getParentFile();
		// getParentFile is null for a bare file name, and then no directory is created.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			setError(SDCARD_ACCESS_ERROR);
			return;
		}

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioEncodingBitRate(bitRate);
		recorder.setAudioSamplingRate(SAMPLING_RATE);
		// MediaRecorder takes milliseconds, so 60 becomes 60000. The info listener is registered
		// only with a limit, and onInfo then stops the recording.
		if (maxDuration > 0) {
			recorder.setMaxDuration(maxDuration * 1000);
			recorder.setOnInfoListener(this);
		}
		recorder.setOutputFile(sampleFile.getAbsolutePath());

		try {
			recorder.prepare();
		} catch (IOException exception) {
			Log.e(TAG, "Cannot prepare the recorder", exception);
			setError(INTERNAL_ERROR);
			// Frees the native recorder before dropping the reference; the state stays as stop()
			// left it.
			recorder.reset();
			recorder.release();
			recorder = null;
			return;
		}
		// the recording cannot start when another app (a call) has the microphone
		try {
			recorder.start();
		} catch (RuntimeException exception) {
			Log.e(TAG, "Cannot start the recorder", exception);
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The audio mode tells a failure caused by a call apart from any other start failure.
			boolean isInCall = audioManager.getMode() == AudioManager.MODE_IN_CALL
					|| audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
			setError(isInCall ? IN_CALL_RECORD_ERROR : INTERNAL_ERROR);
			recorder.reset();
			recorder.release();
			recorder = null;
			return;
		}
		// Set only after start succeeded, so progress and sampleLength count from the real start.
		sampleStart = System.currentTimeMillis();
		setState(RECORDING_STATE);
	}

	public void stopRecording() {
		if (recorder == null) {
			return;
		}
		// A failing stop is only logged; release still runs and the length is still computed.
		try {
			recorder.stop();
		} catch (RuntimeException exception) {
			Log.e(TAG, "Cannot stop the recorder", exception);
		}
		recorder.release();
		recorder = null;

		// For example, started at 10000 ms and stopped at 15400 ms gives (15400 - 10000) / 1000 =
		// 5 seconds.
		sampleLength = (int) ((System.currentTimeMillis() - sampleStart) / 1000);
		setState(IDLE_STATE);
	}

	public void startPlayback() {
		stop();

		player = new MediaPlayer();
		try {
			player.setDataSource(sampleFile.getAbsolutePath());
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Cannot play " + sampleFile, e);
			setError(INTERNAL_ERROR);
			player = null;
			return;
		} catch (IOException e) {
			Log.e(TAG, "Cannot play " + sampleFile, e);
			setError(SDCARD_ACCESS_ERROR);
			player = null;
			return;
		}
		// Playback reuses sampleStart so that progress() counts playback seconds; sampleLength is
		// left unchanged.
		sampleStart = System.currentTimeMillis();
		setState(PLAYING_STATE);
	}

	public void stopPlayback() {
		if (player == null) {
			return;
		}
		player.stop();
		player.release();
		player = null;
		setState(IDLE_STATE);
	}

	/**
	 * Each stop method returns at once when its object is null, so stop() in the idle state
	 * changes nothing.
	 */
	public void stop() {
		stopRecording();
		stopPlayback();
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecording();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion afterwards.
		stop();
		setError(SDCARD_ACCESS_ERROR);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	private void setState(int state) {
		// Repeated states are dropped, so stopping twice signals IDLE only once.
		if (state == this.state) {
			return;
		}
		this.state = state;
		signalStateChanged(state);
	}

	private void signalStateChanged(int state) {
		if (onStateChangedListener != null) {
			onStateChangedListener.onStateChanged(state);
		}
	}

	/**
	 * Errors are only reported; the state is changed by the stop paths the callers run, not here.
	 */
	private void setError(int error) {
		if (onStateChangedListener != null) {
			onStateChangedListener.onError(error);
		}
	}
}
