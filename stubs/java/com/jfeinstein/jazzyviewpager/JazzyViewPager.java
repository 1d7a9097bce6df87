/*
 * Stand-in for com.jfeinstein.jazzyviewpager.JazzyViewPager, a ViewPager with page-transition
 * effects (not served by any registry). It is a support-library ViewPager whose swiping can be
 * switched off. Only the members the app calls are here, and of the effects only Standard, the
 * plain slide, which is the one the app asks for.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard
	}

	private boolean enabled = true;
	private final HashMap<Integer, Object> objs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** With paging off, swipes no longer change the page; setCurrentItem still does. */
	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTransitionEffect(TransitionEffect effect) {
		switch (effect) {
		case Standard:
			// The plain slide of ViewPager: no page transformer.
			setPageTransformer(false, null);
			break;
		}
	}

	/** Records the page object the adapter made for a position, the page an effect other than Standard would animate. */
	public void setObjectForPosition(Object obj, int position) {
		objs.put(Integer.valueOf(position), obj);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return enabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enabled && super.onTouchEvent(ev);
	}
}
