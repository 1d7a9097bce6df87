/*
 * Stand-in for at.technikum.mti.fancycoverflow.FancyCoverFlow, a cover-flow widget (not served by
 * any registry). It is a Gallery whose items shrink, lose colour and turn towards the side the
 * further they are from the centre, with a fading reflection under each item. Only the members
 * the app calls are here; the items come from a FancyCoverFlowAdapter.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {

	/** An action distance of this value means half the width of the cover flow. */
	public static final int ACTION_DISTANCE_AUTO = Integer.MAX_VALUE;

	private float reflectionRatio = 0f;
	private int reflectionGap = 0;
	private float unselectedSaturation = 1f;
	private float unselectedScale = 1f;
	private int maxRotation = 0;
	private float scaleDownGravity = 0.5f;
	private int actionDistance = ACTION_DISTANCE_AUTO;

	private final Camera camera = new Camera();

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	/** Height of the reflection as a part of the item's height, 0 for none. */
	public void setReflectionRatio(float reflectionRatio) {
		if (reflectionRatio < 0f || reflectionRatio > 1f) {
			throw new IllegalArgumentException("The reflection ratio must be between 0 and 1.");
		}
		this.reflectionRatio = reflectionRatio;
		requestLayout();
	}

	public float getReflectionRatio() {
		return reflectionRatio;
	}

	/** Pixels between an item and its reflection. */
	public void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
		requestLayout();
	}

	public int getReflectionGap() {
		return reflectionGap;
	}

	/** Saturation of an item at the action distance, 1 keeps the colours, 0 is grey. */
	public void setUnselectedSaturation(float unselectedSaturation) {
		this.unselectedSaturation = unselectedSaturation;
		invalidate();
	}

	/** Scale of an item at the action distance. */
	public void setUnselectedScale(float unselectedScale) {
		this.unselectedScale = unselectedScale;
		invalidate();
	}

	/** Degrees an item at the action distance is turned around its vertical axis. */
	public void setMaxRotation(int maxRotation) {
		this.maxRotation = maxRotation;
		invalidate();
	}

	/** Where a shrunk item stays anchored: 0 at its top, 1 at its bottom. */
	public void setScaleDownGravity(float scaleDownGravity) {
		this.scaleDownGravity = scaleDownGravity;
		invalidate();
	}

	/** Distance from the centre in pixels at which the unselected effects apply in full. */
	public void setActionDistance(int actionDistance) {
		this.actionDistance = actionDistance;
		invalidate();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		int height = child.getHeight();
		int centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int childCentre = child.getLeft() + width / 2;
		float distance = actionDistance == ACTION_DISTANCE_AUTO ? (getWidth() + width) / 2f : actionDistance;

		// -1 at the action distance on the left, 0 in the centre, 1 at the action distance on the right.
		float offset = distance <= 0 ? 0f : Math.max(-1f, Math.min(1f, (childCentre - centre) / distance));
		float effect = Math.abs(offset);

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();

		if (maxRotation != 0) {
			camera.save();
			camera.rotateY(-offset * maxRotation);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-width / 2f, -height / 2f);
			matrix.postTranslate(width / 2f, height / 2f);
		}

		float scale = 1f - (1f - unselectedScale) * effect;
		if (scale != 1f) {
			matrix.postScale(scale, scale, width / 2f, height * scaleDownGravity);
		}

		if (child instanceof FancyCoverFlowItemWrapper) {
			((FancyCoverFlowItemWrapper) child).setSaturation(1f - (1f - unselectedSaturation) * effect);
		}
		return true;
	}
}
