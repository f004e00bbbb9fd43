/*
 * Copies the fields of a key or touch event into a plain record, mapping platform actions to small
 * codes, and enqueue hands that record to a shared queue.
 */
package com.al.obvilix.settings;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ArrayBlockingQueue;

public class InputEvent {
	// 1 = key event, 2 = motion event
	public byte actionType;
	// 1 = key down, 2 = key up, 3 = touch down, 4 = touch move, 5 = touch up, 0 = other
	public int actionCode;
	public long eventTime;
	public int keyCode;
	public int touchX;
	public int touchY;

	public ArrayBlockingQueue queue;

	public InputEvent(ArrayBlockingQueue mQueue) {
		queue = mQueue;
	}

	public void onKeyEvent(KeyEvent event) {
		actionType = 1;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			actionCode = 1;
			break;
		case KeyEvent.ACTION_UP:
			actionCode = 2;
			break;
		default:
			actionCode = 0;
		}

		eventTime = event.getEventTime();
		keyCode = event.getKeyCode();
	}

	public void onMotionEvent(MotionEvent event) {
		actionType = 2;

		// Multi-touch pointer actions and cancel fall to code 0.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionCode = 3;
			break;
		case MotionEvent.ACTION_MOVE:
			actionCode = 4;
			break;
		case MotionEvent.ACTION_UP:
			actionCode = 5;
			break;
		default:
			actionCode = 0;
		}
		eventTime = event.getEventTime();
		touchX = (int) event.getX();
		touchY = (int) event.getY();
	}

	/**
	 * Historical samples batched into one move event are always recorded as moves, taken at
	 * history index i.
	 */
	public void onHistoricalMotion(MotionEvent event, int i) {
		actionType = 2;
		actionCode = 4;
		eventTime = event.getHistoricalEventTime(i);
		touchX = (int) event.getHistoricalX(i);
		touchY = (int) event.getHistoricalY(i);
	}

	public void enqueue() {
		// Adds this object itself, so reusing it for another event changes the queued entry; if
		// the ArrayBlockingQueue is full, add throws IllegalStateException.
		queue.add(this);
	}
}
