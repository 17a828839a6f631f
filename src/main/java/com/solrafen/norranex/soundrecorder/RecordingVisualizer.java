/*
 * Draws a scrolling level meter for a Recorder. After the recorder reports state 1, a handler
 * pushes the normalized peak amplitude into a LimitCircleArray every 30 ms and redraws, and onDraw
 * renders each stored value as a vertical bar centered on a middle line. The buffer is sized from
 * the view width in onSizeChanged, and attachRecorder inserts a listener that starts and stops
 * polling and then forwards each callback to the listener registered before it.
 */
package com.solrafen.norranex.soundrecorder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class RecordingVisualizer extends View {

	private Recorder recorder;

	private LimitCircleArray buffer;
	private final Paint wavePaint = new Paint();
	private final Paint backgroundPaint = new Paint();
	private final Paint linePaint = new Paint();

	private int waveColor = Color.BLUE;
	private int lineColor = Color.RED;
	private int lineWidth = 2;

	private float[] lines;

	private Handler handler = new Handler();

	private Runnable updater = new Runnable() {
		@Override
		public void run() {
			invalidate();
			handler.postDelayed(this, 30);
			// Dividing by 32767, the largest 16-bit sample value, maps the peak to roughly 0..1.
			buffer.put(recorder.getMaxAmplitude() / 32767f);
		}
	};

	public RecordingVisualizer(Context context) {
		this(context, null);
	}

	public RecordingVisualizer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecordingVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
		init();
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RecordingVisualizer,
				defStyleAttr, R.style.RecordingVisualizer);

		// Absent attributes fall back to color 0 and a 2 px line width, after the
		// RecordingVisualizer default style is applied.
		waveColor = attributes.getColor(R.styleable.RecordingVisualizer_waveColor,0 );
		lineColor = attributes.getColor(R.styleable.RecordingVisualizer_middleLineColor, 0);
		lineWidth = attributes.getDimensionPixelOffset(R.styleable.RecordingVisualizer_middleLineWidth, 2);
		attributes.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// One slot per 5 px column, e.g. width 1082 gives round(216.4) = 216 slots; a resize
		// discards earlier samples.
		buffer = LimitCircleArray.allocate(getScreenCounts(w));
		if (isInEditMode()) {
			fillSampleWave();
		}
	}

	public void attachRecorder(Recorder recorder) {
		this.recorder = recorder;
		this.recorder.setOnStateChangedListener(new RecorderListener(recorder.getOnStateChangedListener()));
		// Paints are configured here, except in the layout editor, where init does it.
		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Four floats per bar; the array only grows, so it is reused across frames.
		if (lines == null || lines.length < buffer.capacity() * 4) {
			lines = new float[buffer.capacity() * 4];
		}
		int half = getHeight() / 2, position;
		float part;
		for (int i = 0; i < buffer.capacity(); i++) {
			position = i * 4;
			// With height 200 and a value of 0.5, half is 100, part is 50, and the bar spans y 50
			// to 150 at x = i * 5.
			part = buffer.get(i) * half;
			lines[position] = i * 5;
			lines[position + 1] = half - part;
			lines[position + 2] = i * 5;
			lines[position + 3] = half + part;
		}
		canvas.drawLines(lines, wavePaint);
		canvas.drawLine(0, half, getWidth(), half, linePaint);
	}

	private void initPaint() {
		wavePaint.setColor(waveColor);
		wavePaint.setStrokeWidth(5);
		wavePaint.setStyle(Paint.Style.FILL);

		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.LTGRAY);

		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(lineWidth);
		linePaint.setStyle(Paint.Style.FILL);
	}

	private void init() {
		if(isInEditMode()) {
			initPaint();
		}
	}

	private boolean startUpdate() {
		return handler.post(updater);
	}

	private void stopUpdate() {
		handler.removeCallbacksAndMessages(null);
	}

	private void clear() {
		buffer.clear();
		invalidate();
	}

	private static int getScreenCounts(int width) {
		return Math.round(width / 5f);
	}

	private void fillSampleWave() {
		Random random = new Random();
		for (int i = 0; i < buffer.capacity(); i++) {
			buffer.put(random.nextFloat());
		}
	}

	private class RecorderListener implements Recorder.OnStateChangedListener {
		private Recorder.OnStateChangedListener parentListener;

		public RecorderListener(Recorder.OnStateChangedListener parentListener) {
			this.parentListener = parentListener;
		}

		@Override
		public void onStateChanged(int state) {
			// 0 = idle, 1 = recording
			switch (state) {
				case 0:
					stopUpdate();
					// An idle recorder with no sample left wipes the meter; otherwise the last
					// waveform stays on screen.
					if (recorder.sampleLength() == 0) {
						clear();
					}
					break;
				case 1:
					startUpdate();
					break;
			}
			if (parentListener != null) {
				parentListener.onStateChanged(state);
			}
		}

		@Override
		public void onError(int error) {
			stopUpdate();
			if (parentListener != null) {
				parentListener.onError(error);
			}
		}
	}
}
