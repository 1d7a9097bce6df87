/*
 * Tracks a drag on one handle at a time and draws that handle moved along the bar; the listener is
 * called only when a drag ends. ACTION_DOWN picks the handle and records the start x, ACTION_MOVE
 * updates the slid distance and redraws, and onDraw reads activeHandle and slid. ACTION_UP or
 * ACTION_CANCEL resets both and redraws, but only ACTION_UP can call the listener.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with a handle at each end: sliding the left handle across more than half the bar starts
 * an audio call, sliding the right one across starts a video call. A shorter slide springs back.
 */
public class LinphoneSliders extends View {

	public interface LinphoneSliderTriggered {
		void onAudioCallStarted();

		void onRightHandleTriggered();
	}

	/**
	 * activeHandle takes one of these values and is NO_HANDLE between drags.
	 */
	private static final int NO_HANDLE = 0, LEFT_HANDLE = 1, RIGHT_HANDLE = 2;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bar = new RectF();

	private LinphoneSliderTriggered mListener;
	private int activeHandle = NO_HANDLE;
	/**
	 * slid is how far the active handle has moved toward the other end, kept between 0 and width
	 * minus height.
	 */
	private float downX, slid;

	public LinphoneSliders(Context context) {
		super(context);
		init();
	}

	public LinphoneSliders(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		barPaint.setColor(Color.LTGRAY);
		leftPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
		rightPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
	}

	public void setOnTriggerListener(LinphoneSliderTriggered listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each handle is a circle whose diameter is the bar's height, so a handle fills the square
		// at its end of the bar.
		float r = getHeight() / 2f;
		bar.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(bar, r, r, barPaint);
		canvas.drawCircle(r + (activeHandle == LEFT_HANDLE ? slid : 0), r, r, leftPaint);
		canvas.drawCircle(getWidth() - r - (activeHandle == RIGHT_HANDLE ? slid : 0), r, r,
				rightPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a touch on a handle (the end square of the bar) starts a slide.
			downX = event.getX();
			slid = 0;
			// For example, with a bar 600 wide and 100 high, a touch at x up to 100 takes the left
			// handle and a touch at 500 or more takes the right one.
			if (downX <= getHeight()) {
				activeHandle = LEFT_HANDLE;
			} else if (downX >= getWidth() - getHeight()) {
				activeHandle = RIGHT_HANDLE;
			} else {
				// Returning false for ACTION_DOWN means this view gets no further events of that
				// gesture.
				return false;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// The sign makes moving toward the far end positive for either handle; moving outward
			// clamps to 0.
			float moved = activeHandle == LEFT_HANDLE ? event.getX() - downX : downX - event.getX();
			slid = Math.max(0, Math.min(moved, getWidth() - getHeight()));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// With a 600 by 100 bar, slid can reach 500 and must pass 300 to trigger.
			boolean triggered = slid > getWidth() / 2f;
			// The handle is copied before the reset, because the listener is called after the view
			// has sprung back.
			int handle = activeHandle;
			activeHandle = NO_HANDLE;
			slid = 0;
			invalidate();
			if (triggered && mListener != null) {
				if (handle == LEFT_HANDLE) {
					mListener.onAudioCallStarted();
				} else {
					mListener.onRightHandleTriggered();
				}
			}
			return true;
		// A cancelled drag springs back without calling the listener.
		case MotionEvent.ACTION_CANCEL:
			activeHandle = NO_HANDLE;
			slid = 0;
			invalidate();
			return true;
		}
		return false;
	}
}
