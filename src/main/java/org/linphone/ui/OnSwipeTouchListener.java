/*
 * A touch listener that hands every event to a GestureDetector and returns the detector's result.
 * Horizontal flings are reported through the abstract onSwipeRight and onSwipeLeft callbacks.
 * isForLeft controls whether a start near the left side counts as a left-edge swipe.
 */
package org.linphone.ui;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    /**
     * When false, a fling counts as left only if its first event carries the left edge flag.
     */
    public boolean isForLeft = true;
    public OnSwipeTouchListener () {
        gestureDetector = new GestureDetector(new GestureListener());
    }



    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean t=gestureDetector.onTouchEvent(motionEvent);
        return t;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
           boolean result = false;
            boolean fromLeftEdge = false;
            boolean fromRightEdge = false;

            try {
                // Left means the first touch has the left edge flag or, with isForLeft set, an x
                // below 5. Right means the right edge flag or any leftward travel, e.g. a first x
                // of 300 and a last x of 120 gives 180 > 0.
                fromLeftEdge = ((e1.getEdgeFlags() & MotionEvent.EDGE_LEFT) != 0) || (e1.getX()<5 && isForLeft);
                fromRightEdge = (e1.getEdgeFlags() & MotionEvent.EDGE_RIGHT) != 0  || (e1.getX()-e2.getX()> 0);
            }
            catch (Throwable ignored) {
            }
            Log.e("from Right Edge is"+fromRightEdge,"from Left Edge is"+fromLeftEdge);
            if(fromRightEdge || fromLeftEdge) {

                try {
                    Log.e("e2.getEdgeFlags() is "+e2.getEdgeFlags(),"fromLeftEdge is " +fromLeftEdge+ "fromRightEdge is "+ fromRightEdge);
                    if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Right is checked first, so a leftward fling that began near the left
                        // side still calls onSwipeRight.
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
            }
            return result;
        }
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public void onSwipeTop() {}

    public void onSwipeBottom() {}
}
