package welsanor.com.d100.custom.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import hk.d100.R;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Custom DrawerLayout that adjusts any event dispatched to it if the right drawer is opened.
 */

public class D100DrawerLayout extends DrawerLayout {

    public D100DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Dispatch event to the second child first so it always receives the touch.
        getChildAt(1).dispatchTouchEvent(ev);

        // The right drawer's lock mode changes only when isDrawerOpen(Gravity.END) holds and isDrawerOpen(Gravity.START)
        // does not. Otherwise the event goes straight to super.
        if (isDrawerOpen(Gravity.END) && !isDrawerOpen(Gravity.START)) {
            boolean outside;
            if (ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_MOVE) {
                // Get right hand drawer
                View view = this.findViewById(R.id.fragment_navigation_drawer_right);

                // Find position of drawer on screen
                final int[] locations = new int[2];
                view.getLocationOnScreen(locations);

                Rect rectangle = new Rect(locations[0], locations[1]
                        , locations[0] + view.getWidth(), locations[1] + view.getHeight());
                // outside is true only for UP or MOVE events whose point falls outside the
                // drawer's rectangle. DOWN and every other action count as inside.
                outside = !rectangle.contains((int)ev.getRawX(), (int)ev.getRawY());
            } else {
                outside = false;
            }
            // Unlock the right drawer for touches outside it, otherwise lock it open.
            setDrawerLockMode(outside ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_OPEN, Gravity.END);

            return super.dispatchTouchEvent(ev);

        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
