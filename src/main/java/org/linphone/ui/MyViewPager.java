/*
 * A ViewPager that passes each touch event through a GestureDetector before its normal paging. A
 * fast horizontal fling that starts at a flagged screen edge calls one of the swipe hooks and
 * consumes the event. Any other event goes to ViewPager's own handling. The hooks are empty here,
 * so a subclass overrides them to react.
 */
package org.linphone.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	private final GestureDetector gestureDetector;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(new GestureListener());
	}

	public MyViewPager(Context context) {
		super(context);
		gestureDetector = new GestureDetector(new GestureListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event that completes an edge fling is consumed here and does not reach ViewPager, so
		// that gesture does not also turn the page.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void onSwipeRight() {}
	
	public void onSwipeLeft() {}

	public void onSwipeTop() {}

	public void onSwipeBottom() {}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			try {
				boolean fromLeftEdge = false;
				boolean fromRightEdge = false;
				// Edge flags come from the first event, e1; any failure leaves both false.
				try {
					fromLeftEdge = (e1.getEdgeFlags() & MotionEvent.EDGE_LEFT) != 0;
					fromRightEdge = (e1.getEdgeFlags() & MotionEvent.EDGE_RIGHT) != 0;
				} catch (Throwable ignored) {
				}

				// Only a fast enough fling starting at a screen edge counts as a swipe
				if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					// The right edge is tested first, so it wins if both edge flags are set.
					// Because of Math.abs, a velocityX of -250 passes the 100 threshold just as
					// +250 would.
					if (fromRightEdge) {
						onSwipeRight();
						result = true;
					} else if (fromLeftEdge) {
						onSwipeLeft();
						result = true;
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
	}
}
