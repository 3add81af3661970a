/*
 * Default hooks for the behavior of a child view inside a CoordinatorLayout; subclasses override
 * what they need and must supply onLayoutChild. The boolean hooks return false, the void hooks do
 * nothing, saving state yields the empty saved state, and onNestedScroll records the scroll it was
 * given as consumed.
 */
package ui;

import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/// Base behavior for a child view of a CoordinatorLayout;
/// every hook except layout does nothing by default.

public abstract class ViewBehavior {

    public boolean onTouchEvent(View child, MotionEvent ev) {
        return false;
    }

    public boolean getInsetDodgeRect(View child, Rect rect) {
        return false;
    }

    public abstract boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection);

    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params) {
    }

    public void onDetachedFromLayout() {
    }

    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View helper, MotionEvent ev) {
        return false;
    }

    public boolean getScrimOpacity(CoordinatorLayout coordinatorLayout, View dependency) {
        return false;
    }

    public boolean getScrimColor(View child) {
        return false;
    }

    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View scrollingView, int dx, int dy, int[] consumed, int type) {
    }

    public void onRestoreInstanceState(View child, Parcelable state) {
    }

    public Parcelable onSaveInstanceState(View child) {
        // Returns the shared EMPTY_STATE instance instead of null.
        return View.BaseSavedState.EMPTY_STATE;
    }

    public boolean onStartNestedScroll(View child, int axes, int type) {
        return false;
    }

    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child) {
    }

    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, int dxConsumed, int dyConsumed, int dxUnconsumed, int[] consumed) {
        // Adds the consumed distances to consumed, index 0 for x and 1 for y, so the array needs
        // at least two elements. For example, consumed {3, 0} with dxConsumed 5 and dyConsumed 2
        // becomes {8, 2}. The unconsumed distances are ignored.
        consumed[0] += dxConsumed;
        consumed[1] += dyConsumed;
    }

    public boolean onDependentViewRemoved(View child, View dependency) {
        return false;
    }

    public boolean isDependentOn(View child, View dependency) {
        return false;
    }

    public void onNestedScrollAccepted(View child, View coordinatorLayout, int type) {

    }


}
