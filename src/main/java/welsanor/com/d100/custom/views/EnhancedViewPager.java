/*
 * Replaces the pager's internal scroller, through reflection on its declared fields, with a
 * DurationScroller so callers can scale how long page scrolls take.
 */
package welsanor.com.d100.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import scroll.DurationScroller;

/**
 * Custom view pager the exposes the scroller making it possible to change its scroll speed.
 */

public class EnhancedViewPager extends ViewPager {
    public DurationScroller scroller=null;

    public EnhancedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    public final void initScroller(){
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("k");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("l0");
            interpolatorField.setAccessible(true);

            // The interpolator field is static, so it is read with a null receiver, and it is
            // passed into the new scroller.
            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        }catch (Exception e){}
    }

    /**
     * Forwards the factor to the DurationScroller installed by initScroller.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        scroller.setScrollDurationFactor(scrollFactor);
    }
}
