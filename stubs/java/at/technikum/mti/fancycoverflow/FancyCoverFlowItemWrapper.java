/*
 * Stand-in for at.technikum.mti.fancycoverflow.FancyCoverFlowItemWrapper (not served by any
 * registry). It holds one cover-flow item, draws it with the saturation the cover flow sets for
 * its place, and draws the item's fading mirror image below it.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

class FancyCoverFlowItemWrapper extends ViewGroup {

	private float reflectionRatio;
	private int reflectionGap;
	private float saturation = 1f;

	private final ColorMatrix colorMatrix = new ColorMatrix();
	private final Paint saturationPaint = new Paint();
	private final Paint fadePaint = new Paint();

	FancyCoverFlowItemWrapper(Context context) {
		super(context);
		fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	void setReflection(float ratio, int gap) {
		if (ratio != reflectionRatio || gap != reflectionGap) {
			reflectionRatio = ratio;
			reflectionGap = gap;
			requestLayout();
		}
	}

	void setSaturation(float saturation) {
		if (saturation != this.saturation) {
			this.saturation = saturation;
			colorMatrix.setSaturation(saturation);
			saturationPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			invalidate();
		}
	}

	private int reflectionHeight(int itemHeight) {
		return reflectionRatio > 0f ? reflectionGap + (int) (itemHeight * reflectionRatio) : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View item = getChildAt(0);
		if (item == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		measureChild(item, widthMeasureSpec, heightMeasureSpec);
		int itemHeight = item.getMeasuredHeight();
		setMeasuredDimension(item.getMeasuredWidth(), itemHeight + reflectionHeight(itemHeight));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View item = getChildAt(0);
		if (item == null) {
			return;
		}
		int itemHeight = item.getMeasuredHeight();
		item.layout(0, 0, item.getMeasuredWidth(), itemHeight);
		int top = itemHeight + reflectionGap;
		fadePaint.setShader(new LinearGradient(0, top, 0, b - t, 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		View item = getChildAt(0);
		boolean desaturate = saturation < 1f;
		if (desaturate) {
			canvas.saveLayer(0, 0, getWidth(), getHeight(), saturationPaint);
		}

		super.dispatchDraw(canvas);

		if (item != null && reflectionRatio > 0f && item.getHeight() > 0) {
			int itemHeight = item.getHeight();
			int top = itemHeight + reflectionGap;
			int bottom = getHeight();
			if (bottom > top) {
				int count = canvas.saveLayer(0, top, getWidth(), bottom, null);
				canvas.clipRect(0, top, getWidth(), bottom);
				// Mirror the item about the middle of the gap: its bottom row lands at top.
				canvas.translate(0, itemHeight + top);
				canvas.scale(1f, -1f);
				item.draw(canvas);
				canvas.scale(1f, -1f);
				canvas.translate(0, -(itemHeight + top));
				// The fade reaches past the layer's edge, so a scaled item leaves no unfaded last row.
				canvas.drawRect(-1, top, getWidth() + 1, bottom + 2, fadePaint);
				canvas.restoreToCount(count);
			}
		}

		if (desaturate) {
			canvas.restore();
		}
	}
}
