package hk.d100;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Container of the favourites page (R.id.text). It keeps one placeholder bitmap behind its other
 * children, and redraws them whenever the bitmap is set or replaced, so covers obtained in the
 * background show up.
 */
public class FavoritesViewGroup extends FrameLayout {

	private ImageView placeHolder;
	private Bitmap currentBitmap;

	public FavoritesViewGroup(Context context) {
		super(context);
	}

	public FavoritesViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FavoritesViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows bitmap behind the other children, replacing the one shown before. A null bitmap
	 * removes the placeholder. Either way every child is redrawn.
	 */
	public void setOrReplaceBitmap(Bitmap bitmap) {
		if (bitmap != currentBitmap) {
			currentBitmap = bitmap;
			if (bitmap != null) {
				if (placeHolder == null) {
					placeHolder = new ImageView(getContext());
					placeHolder.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					addView(placeHolder, 0, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				placeHolder.setImageBitmap(bitmap);
				placeHolder.setVisibility(View.VISIBLE);
			} else if (placeHolder != null) {
				placeHolder.setImageDrawable(null);
				placeHolder.setVisibility(View.GONE);
			}
		}
		redrawAll(this);
	}

	private static void redrawAll(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				redrawAll(vg.getChildAt(i));
			}
		}
		v.invalidate();
	}
}
