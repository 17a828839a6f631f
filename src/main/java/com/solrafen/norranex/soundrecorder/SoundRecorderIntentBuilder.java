/*
 * Builds the Intent that launches NewSoundRecorderActivity, setting the extras that activity
 * reads: an optional duration limit, a bit rate picked from a quality level, and an optional
 * output URI.
 */
package com.solrafen.norranex.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SoundRecorderIntentBuilder {

	private final Context context;
	private int maxDuration = 0;
	private int quality = QUALITY_HIGH;
	private Uri uri;

	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_AVERAGE = 1;
	public static final int QUALITY_HIGH = 2;

	private static final int RECORDER_BIT_RATE_HIGH = 320 * 1024;
	private static final int RECORDER_BIT_RATE_AVERAGE = 128 * 1024;
	private static final int RECORDER_BIT_RATE_LOW = 16 * 1024;

	public SoundRecorderIntentBuilder(Context context) {
		this.context = context;
	}

	public SoundRecorderIntentBuilder setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
		return this;
	}

	public SoundRecorderIntentBuilder setQuality(int quality) {
		this.quality = quality;
		return this;
	}

	public SoundRecorderIntentBuilder setFile(Uri uri) {
		this.uri = uri;
		return this;
	}

	public Intent build() {
		Intent intent = new Intent(context, NewSoundRecorderActivity.class);
		// Only positive limits are sent; otherwise the activity's default of 0 applies.
		if (maxDuration > 0) {
			intent.putExtra("com.solrafen.norranex.soundrecorder.DURATION_LIMIT", maxDuration);
		}
		int bitRate = RECORDER_BIT_RATE_HIGH;
		// Unrecognized quality values fall back to the high rate, e.g. setQuality(5) yields 320 *
		// 1024.
		switch (quality) {
			case QUALITY_LOW:
				bitRate = RECORDER_BIT_RATE_LOW;
				break;
			case QUALITY_AVERAGE:
				bitRate = RECORDER_BIT_RATE_AVERAGE;
				break;
			case QUALITY_HIGH:
				bitRate = RECORDER_BIT_RATE_HIGH;
				break;
			default:
				bitRate = RECORDER_BIT_RATE_HIGH;
		}
		intent.putExtra("com.solrafen.norranex.soundrecorder.BITRATE", bitRate);
		// Without a URI the activity sets no output file on its recorder.
		if (uri != null) {
			intent.putExtra("com.solrafen.norranex.soundrecorder.OUTPUT", uri);
		}
		return intent;
	}
}
