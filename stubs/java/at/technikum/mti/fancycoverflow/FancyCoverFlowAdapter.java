/*
 * Stand-in for at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter (not served by any
 * registry). Subclasses make the item views in getCoverFlowItem; this adapter puts each one in a
 * FancyCoverFlowItemWrapper, which draws the cover flow's reflection and saturation.
 */
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	@Override
	public View getView(int position, View reusableView, ViewGroup parent) {
		FancyCoverFlowItemWrapper wrapper;
		View reusableItem = null;

		if (reusableView instanceof FancyCoverFlowItemWrapper) {
			wrapper = (FancyCoverFlowItemWrapper) reusableView;
			reusableItem = wrapper.getChildAt(0);
		} else {
			wrapper = new FancyCoverFlowItemWrapper(parent.getContext());
			wrapper.setLayoutParams(new FancyCoverFlow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		View item = getCoverFlowItem(position, reusableItem, parent);
		if (item != reusableItem) {
			wrapper.removeAllViews();
			if (item.getParent() instanceof ViewGroup) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			wrapper.addView(item);
		}

		if (parent instanceof FancyCoverFlow) {
			FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
			wrapper.setReflection(coverFlow.getReflectionRatio(), coverFlow.getReflectionGap());
		}
		return wrapper;
	}

	/**
	 * @param position     the item's position in the adapter
	 * @param reusableView an item view made earlier by this method, or null
	 * @param parent       the cover flow
	 * @return the item view
	 */
	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
