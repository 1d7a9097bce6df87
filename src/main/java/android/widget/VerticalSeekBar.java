package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SeekBar laid out, drawn and touched vertically: the minimum at the bottom, the maximum at the
 * top. Progress set by a touch reaches the OnSeekBarChangeListener with fromUser true.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener;
	private boolean touching;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (listener != null) {
					listener.onProgressChanged(VerticalSeekBar.this, progress, fromUser || touching);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStartTrackingTouch(VerticalSeekBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (listener != null) {
					listener.onStopTrackingTouch(VerticalSeekBar.this);
				}
			}
		});
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
	}

	// The bar is measured and sized as a horizontal one with width and height swapped, then drawn
	// turned a quarter anticlockwise.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The thumb is placed from the swapped size again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			setProgressFromTouch(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromTouch(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromTouch(event.getY());
			// fall through
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void setProgressFromTouch(float y) {
		// Turned, the horizontal bar's left padding lies at the bottom and its right padding at the top.
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		float fraction = length > 0 ? (getHeight() - getPaddingLeft() - y) / length : 0f;
		int progress = Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax());
		touching = true;
		try {
			setProgress(progress);
		} finally {
			touching = false;
		}
	}
}
