package welsanor.com.d100.custom.views;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link GridLayoutManager} that fits the width as much as possible by defining a column width.
 */

public class GridAutofitLayoutManager extends GridLayoutManager {

    public int columnWidth;
    public boolean needsUpdate = true;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // The span count starts at 1 and is replaced in the first layout pass that knows the size.
        super(context, 1);

        setColumnWidth(computeColumnWidth(context, columnWidth));
    }

    public final int computeColumnWidth(Context context, int columnWidth) {
        // A zero or negative width falls back to 48dp, for example 144 px at a density of 3.0.
        if (columnWidth <= 0) {
            // Default column width of 48dp.
            columnWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics()
            );
        }
        return columnWidth;
    }

    public void setColumnWidth(int newColumnWidth) {
        // Non-positive or unchanged widths are ignored, so needsUpdate is set only by a real
        // change.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            needsUpdate = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int w = getWidth();
        int h = getHeight();

        // Recompute the span count once the size is known.
        if (needsUpdate && columnWidth > 0 && w > 0 && h > 0) {
            int orientation = getOrientation();
            int totalSpace;
            if (orientation == GridLayoutManager.VERTICAL) {
                totalSpace = w - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = h - getPaddingTop() - getPaddingBottom();
            }
            // Example: w 1080 with getPaddingRight() and getPaddingLeft() at 24 each gives 1032 / 144 = 7 columns, with the
            // remainder dropped. Space narrower than one column still gives 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);

            needsUpdate = false;
        }

        super.onLayoutChildren(recycler, state);
    }
}
