/*
 * Grid layout manager that sets its span count from a fixed column width, fitting as many whole
 * columns as the space allows. The constructor converts the width from dp to pixels and marks a
 * recalculation. onLayoutChildren redoes the count before each layout when that mark is set or the
 * view size has changed.
 */
package eu.ralsaren.pantheonra.view.tables.productsearch;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {
    public int columnWidth;
    public boolean needsRecalc = true;

    // only used to track size change.
    public int lastWidth;
    public int lastHeight;

    public CustomGridLayoutManager(Context context, int columnWidthDp) {
        super(context, 1);
        if (columnWidthDp <= 0) {
            // Zero or negative widths fall back to 48 dp; at density 2.0 that becomes 96 px.
            columnWidthDp = 48; // default column width
        }

        // dp to px
        int columnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnWidthDp, context.getResources().getDisplayMetrics());

        if (columnWidthPx > 0 && columnWidthPx != columnWidth) {
            columnWidth = columnWidthPx;
            needsRecalc = true;
        }
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int width = getWidth();
        final int height = getHeight();

        boolean layoutChanged = width != lastWidth || height != lastHeight;

        // Recalculate the number of columns
        if ((needsRecalc || layoutChanged) && columnWidth > 0 && width > 0 && height > 0) {

            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }

            // The space across the scroll direction is divided and truncated: 1080 px wide with 16
            // px padding on each side gives 1048 / 96 = 10 columns, and anything narrower than one
            // column still gets 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            if (spanCount != getSpanCount()) {
                setSpanCount(spanCount);
            }

            needsRecalc = false;
            lastWidth = width;
            lastHeight = height;
        }

        super.onLayoutChildren(recycler, state);
    }

}
