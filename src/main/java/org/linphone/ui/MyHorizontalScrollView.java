package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of side-by-side panels (settings menu, main screen, schedule) of which the app shows one
 * by scrolling to it. The panels move only when the app scrolls them, not by dragging.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Gives the size of each panel once this view has its own size.
	 */
	public interface SizeCallback {
		void onGlobalLayout();

		/**
		 * Puts into dims[0] and dims[1] the width and height of panel idx, given this view's
		 * width w and height h.
		 */
		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Adds the panels in order to the row (the layout's child, or a new horizontal LinearLayout).
	 * After the first layout each panel gets the size from sizeCallback and the row is scrolled
	 * so that panel scrollToViewIdx starts at the left edge.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx,
			final SizeCallback sizeCallback) {
		ViewGroup row;
		if (getChildCount() > 0) {
			row = (ViewGroup) getChildAt(0);
		} else {
			LinearLayout newRow = new LinearLayout(getContext());
			newRow.setOrientation(LinearLayout.HORIZONTAL);
			addView(newRow, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));
			row = newRow;
		}
		// Invisible until sized, so the first layout does not flash unsized panels.
		for (View child : children) {
			child.setVisibility(View.INVISIBLE);
			row.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
						sizeCallback.onGlobalLayout();

						int[] dims = new int[2];
						int scrollToX = 0;
						for (int i = 0; i < children.length; i++) {
							sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(),
									dims);
							ViewGroup.LayoutParams lp = children[i].getLayoutParams();
							lp.width = dims[0];
							lp.height = dims[1];
							children[i].setLayoutParams(lp);
							children[i].setVisibility(View.VISIBLE);
							if (i < scrollToViewIdx) {
								scrollToX += dims[0];
							}
						}
						final int x = scrollToX;
						// After the layout the new sizes cause.
						post(new Runnable() {
							@Override
							public void run() {
								scrollTo(x, 0);
							}
						});
					}
				});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
