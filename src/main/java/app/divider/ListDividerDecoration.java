/*
 * Draws a drawable divider for a RecyclerView whose layout manager is a LinearLayoutManager.
 * getItemOffsets reserves a gap as thick as the divider's intrinsic height (vertical lists) or
 * width (horizontal lists). onDraw paints the drawable into those gaps for each attached child.
 * Both methods get the orientation through getOrientation, which stores it in the orientation
 * field on first use. A null divider makes both methods return without doing anything.
 */
package app.divider;

import app.holder.ErrorReporter;
import app.navigation.BaseHelpActivity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ListDividerDecoration can be used in a RecyclerView to draw a divider before every
 * item view but the first one, and optionally after the last one.
 * <br><br>This ListDividerDecoration can be used for a RecyclerView with both
 * vertical and horizontal orientations, and should be used only for
 * {@link LinearLayoutManager}
 */
public final class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * May be null, for example when the theme defines no listDivider. getItemOffsets and onDraw
     * then return at once.
     */
    public final Drawable divider;
    /**
     * When true, space is also reserved and a divider drawn after the item at the last adapter
     * position. The BaseHelpActivity constructor sets it.
     */
    public boolean drawsLast = false;
    /**
     * -1 means not yet known, and getOrientation fills it in from the LinearLayoutManager. onDraw
     * uses any other value directly, without looking it up.
     */
    public int orientation = -1;

    public ListDividerDecoration(FragmentActivity cxt) {
        // Reads the theme's android:listDivider attribute. The TypedArray must be recycled once
        // the drawable has been taken from it.
        final TypedArray array = cxt.obtainStyledAttributes(null, new int[] {android.R.attr.listDivider });
        divider = array.getDrawable(0);
        array.recycle();
    }

    public ListDividerDecoration(final Context context, int resId) {

        divider = context.getDrawable(resId);
    }

    public ListDividerDecoration(final BaseHelpActivity activity, int resId) {

        // The cast selects the Context overload. Without it, this call would resolve to this same
        // constructor.
        this ((Context) activity, resId);
        drawsLast = true;
    }

    /*
     * Leaves room for the divider before every item but the first one, and after the last
     * item when drawsLast is set.
     */
    @Override
    public void getItemOffsets (
                final Rect          outRect,
                final View          view,
                final RecyclerView  parent,
                final RecyclerView.State state
    ) {
        // The superclass leaves outRect at zero, so every side not set below stays 0.
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        }

        int pos = parent.getChildAdapterPosition(view);
        // -1 is RecyclerView.NO_POSITION, for example for a view being removed, and it gets no
        // space.
        if (pos == -1) {
            return;
        }

        // Position 0 gets no offset unless drawsLast is on and it is the only item; then only its
        // trailing side is set below. Example with three items in a vertical list and drawsLast
        // on: position 0 gets nothing, 1 gets top h, and 2 gets top h and bottom h.
        if (pos == 0 && !(drawsLast && state.getItemCount() == 1)) {
            return;
        }

        final int horizontalOrVertical = getOrientation(parent);
        final boolean drawsLast = this.drawsLast;
        if (horizontalOrVertical == LinearLayoutManager.VERTICAL) {
            outRect.top = pos == 0 ? 0 : divider.getIntrinsicHeight();
            if (drawsLast && pos == state.getItemCount()-1) {
                outRect.bottom = divider.getIntrinsicHeight();
            }
        } else {
            outRect.left = pos == 0 ? 0 : divider.getIntrinsicWidth();
            if (drawsLast && pos == state.getItemCount()-1) {
                outRect.right = divider.getIntrinsicWidth();
            }
        }
    }

    @Override
    public void onDraw (final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        if (divider == null) {
            return;
        }

        // A preset orientation skips the layout manager lookup.
        final int horizontalOrVertical = orientation == -1 ? getOrientation(parent) : orientation;
        final int itemCount = parent.getChildCount();

        final int whatRectSide;                         // what side to take as divider Rect width or height
        final int lt;
        final int rb;
        // lt and rb give the divider's extent across the scroll direction, inside the padding.
        // That is left to right for vertical lists and top to bottom for horizontal ones.
        if (horizontalOrVertical == LinearLayoutManager.VERTICAL) {

            whatRectSide    = divider.getIntrinsicHeight();
            lt              = parent.getPaddingLeft();
            rb              = parent.getWidth() - parent.getPaddingRight();
        } else {

            whatRectSide = divider.getIntrinsicWidth();
            lt              = parent.getPaddingTop();
            rb              = parent.getHeight() - parent.getPaddingBottom();
        }

        // Index 0 is the first attached child, which need not be adapter position 0. No divider is
        // drawn above adapter position 0.
        for (int i = 0; i < itemCount; i++) {                         // adapter position 0 is left out below

            int ltLocal;
            int rbLocal;
            int ltSpanning;
            int rbSpanning;

            final View child = parent.getChildAt(i);                        // choose a View in list
            if (parent.getChildAdapterPosition(child) == 0) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (horizontalOrVertical == LinearLayoutManager.VERTICAL) {

                // The divider ends where the child's top margin begins. Example: top 100,
                // topMargin 8 and height 2 give bounds 90 to 92, inside the gap that
                // getItemOffsets reserved.
                ltLocal     = child.getTop() - params.topMargin - whatRectSide;
                rbLocal     = ltLocal + whatRectSide;
                ltSpanning  = lt;
                rbSpanning  = rb;
            } else {

                ltLocal     = lt;
                rbLocal     = rb;
                // Same placement along the horizontal axis, ending where the child's left margin
                // begins.
                ltSpanning  = child.getLeft() - params.leftMargin - whatRectSide;
                rbSpanning  = ltSpanning + whatRectSide;
            }

            // left, top, right, bottom
            divider.setBounds(ltSpanning, ltLocal, rbSpanning, rbLocal);
            divider.draw(canvas);
        }

        if (drawsLast &&  itemCount > 0) {      // divider after the last item

            final View child = parent.getChildAt(itemCount-1);
            int pos = parent.getChildAdapterPosition(child);
            // Drawn only when the last attached child is the last adapter item, so the trailing
            // divider appears only once the end of the list is laid out.
            if (pos == state.getItemCount()-1) {

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int ltLocal;
                int rbLocal;
                int ltSpanning;
                int rbSpanning;
                if (horizontalOrVertical == LinearLayoutManager.VERTICAL) {

                    // Starts just past the bottom margin, matching the bottom offset from
                    // getItemOffsets.
                    ltLocal     = child.getBottom() + params.bottomMargin;
                    rbLocal     = ltLocal + whatRectSide;
                    ltSpanning  = lt;
                    rbSpanning  = rb;
                } else {

                    ltLocal     = lt;
                    rbLocal     = rb;
                    ltSpanning  = child.getRight() + params.rightMargin;
                    rbSpanning  = ltSpanning + whatRectSide;
                }

                // left, top, right, bottom
                divider.setBounds(ltSpanning, ltLocal, rbSpanning, rbLocal);
                divider.draw(canvas);
            }
        }
    }

    public int getOrientation (final RecyclerView parent) {

        if (orientation == -1) {

            if (parent.getLayoutManager() instanceof LinearLayoutManager) {

                final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
                // Stored here, so later calls return it without asking the layout manager again.
                orientation = layoutManager.getOrientation();

            } else {

                // With any other layout manager the error is reported and 0 is returned. 0 equals
                // LinearLayoutManager.HORIZONTAL, so callers take the horizontal branch.
                // orientation stays -1, so the report repeats on every call.
                ErrorReporter.report("DividerItemDecoration can only be used with a LinearLayoutManager.");
                return 0;
            }
        }

        return orientation;
    }
}
