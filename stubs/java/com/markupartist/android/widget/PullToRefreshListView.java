/*
 * Stand-in for com.markupartist.android.widget.PullToRefreshListView, a ListView that reloads
 * when pulled down at its top (not served by any registry). A header above the first row shows
 * "Pull to refresh", then "Release to refresh" once pulled far enough; letting go there shows
 * "Loading..." and calls the OnRefreshListener, and onRefreshComplete hides the header again.
 * Only the members the app calls are here.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		/** Called when the list is pulled and released; end it with onRefreshComplete(). */
		void onRefresh();
	}

	private static final int IDLE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** The header moves this many times slower than the finger. */
	private static final float PULL_RESISTANCE = 1.7f;

	private OnRefreshListener onRefreshListener;
	private final LinearLayout header;
	private final TextView headerText;
	private final ProgressBar headerProgress;
	private final int headerHeight;
	private int state = IDLE;
	private float downY = -1;
	private boolean pulling;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(GONE);
		headerText = new TextView(context);
		headerText.setPadding(padding, padding, padding, padding);
		headerText.setText("Pull to refresh");
		header.addView(headerProgress);
		header.addView(headerText);

		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();

		addHeaderView(header, null, false);
		setHeaderTop(-headerHeight);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** Ends a refresh: the header is hidden again. Does nothing when no refresh is showing. */
	public void onRefreshComplete() {
		if (state != IDLE) {
			resetHeader();
		}
	}

	/** A negative top padding as large as the header's height hides it. */
	private void setHeaderTop(int top) {
		header.setPadding(0, top, 0, 0);
	}

	private void resetHeader() {
		state = IDLE;
		headerProgress.setVisibility(GONE);
		headerText.setText("Pull to refresh");
		setHeaderTop(-headerHeight);
	}

	private void startRefresh() {
		state = REFRESHING;
		headerProgress.setVisibility(VISIBLE);
		headerText.setText("Loading...");
		setHeaderTop(0);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? ev.getY() : -1;
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING) {
				break;
			}
			if (downY < 0 && atTop()) {
				downY = ev.getY();
			}
			if (downY >= 0) {
				int top = Math.max(-headerHeight, (int) ((ev.getY() - downY) / PULL_RESISTANCE) - headerHeight);
				if (!pulling && top > -headerHeight) {
					// From here on the gesture moves the header, not the rows.
					pulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (pulling) {
					setHeaderTop(top);
					state = top >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					headerText.setText(state == RELEASE_TO_REFRESH ? "Release to refresh" : "Pull to refresh");
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (pulling) {
				pulling = false;
				if (state == RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
					startRefresh();
				} else {
					resetHeader();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
