/*
 * Holds a sliding window of the latest `capacity` float samples inside an array twice that size.
 * put writes at position + shift, and once position reaches capacity each later put advances shift
 * instead, so get(i) reads backingArray[shift + i]. get, put and clear are synchronized.
 */
package com.solrafen.norranex.soundrecorder;

import java.util.Arrays;

class LimitCircleArray {
	private float[] backingArray;
	private int position = 0;
	private int capacity;
	private int shift = 0;

	private LimitCircleArray(int capacity) {
		this.capacity = capacity;
		backingArray = new float[capacity * 2];
		Arrays.fill(backingArray, 0);
	}

	public static <T> LimitCircleArray allocate(int capacity) {
		return new LimitCircleArray(capacity);
	}

	public synchronized float get(int position) {
		return backingArray[shift + position];
	}

	public synchronized void put(float value) {
		backingArray[getPosition()] = value;
		position++;
		shiftIfNeeded();
	}

	public int capacity() {
		return capacity;
	}

	public synchronized void clear() {
		Arrays.fill(backingArray, 0);
		position = 0;
	}

	private int getPosition() {
		return position + shift;
	}

	private void shiftIfNeeded() {
		if (getPosition() == backingArray.length) {
			// At the array end, part of the upper half moves to the front; with capacity 3, slots
			// 4 and 5 go to 0 and 1.
			System.arraycopy(backingArray, capacity + 1, backingArray, 0, capacity - 1);
			Arrays.fill(backingArray, capacity, backingArray.length - 1, 0);
			position = capacity - 1;
			shift = 0;
		} else if (position == capacity) {
			shift++;
			position--;
		}
	}
}
