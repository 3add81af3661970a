/*
 * Drag hooks for a BottomSheetBehavior. They decide whether a touched view may be captured and
 * clamp the sheet's top between the expanded offset and the collapsed offset or the parent height.
 * On release they pick a resting state and offset, and they forward movement and drag start back
 * to the behavior. The class keeps no state of its own: every decision reads the behavior's fields
 * at the moment of the call, so it always reflects the current configuration.
 */
package app.fenrator;

import android.view.View;

import app.syratra.BillingUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.Reference;

public final class BottomSheetDragCallback extends BillingUtils {
    /**
     * The behavior whose fields every hook reads and whose methods it calls; it is fixed at
     * construction.
     */
    public final BottomSheetBehavior bottomSheet;

    public BottomSheetDragCallback(BottomSheetBehavior bottomSheet) {
        this.bottomSheet = bottomSheet;
    }

    @Override
    public final boolean canCaptureView(View child, int pointerId) {
        BottomSheetBehavior bottomSheetBehavior = bottomSheet;
        int state = bottomSheetBehavior.state;
        // Capture is refused while the sheet is already in state 1, which onDragStateChanged sets
        // when a drag starts, and while a nested scrolling child is being touched.
        if (state != 1 && !bottomSheetBehavior.touchingScrollingChild) {
            // When the sheet is expanded (state 3, the state paired with the expanded offset on
            // release) and the same pointer is still active, a nested child that can still scroll
            // up keeps the gesture.
            if (state == 3 && bottomSheetBehavior.activePointerId == pointerId) {
                Reference weakReference = bottomSheetBehavior.nestedScrollingChildRef;
                // The weak reference may be absent or cleared; either case counts as having no
                // scrolling child.
                View scrollingChild = weakReference != null ? (View) weakReference.get() : null;
                if (scrollingChild != null && scrollingChild.canScrollVertically(-1)) {
                    return false;
                }
            }

            Reference weakReference2 = bottomSheetBehavior.viewRef;
            // Only the sheet's own view can be captured; if viewRef is missing or cleared, every
            // capture is refused.
            return weakReference2 != null && weakReference2.get() == child;
        }
        return false;
    }

    @Override
    public final int clampVertical(View child, int top) {
        BottomSheetBehavior bottomSheetBehavior = bottomSheet;
        int range;

        // The largest allowed top: a hideable sheet may slide down to the parent height, otherwise
        // it stops at the collapsed offset.
        if (bottomSheetBehavior.hideable) {
            range = bottomSheetBehavior.parentHeight;
        } else {
            range = bottomSheetBehavior.collapsedOffset;
        }

        // The expanded offset is the smallest allowed top. Example: expanded 100 and collapsed
        // 800, not hideable: top 50 gives 100, top 900 gives 800, and top 400 is kept.
        int top2 = bottomSheetBehavior.getExpandedOffset();
        if (top < top2) {
            return top2;
        }
        if (top > range) {
            return range;
        }
        return top;
    }

    @Override
    public final int clampHorizontal(View child, int left) {
        // Returning the current left pins the sheet horizontally, whatever the drag offers.
        return child.getLeft();
    }

    @Override
    public final void onViewReleased(View releasedChild, float xvel, float yvel) {
        int top;
        int BottomSheetBehavior$State;
        BottomSheetBehavior bottomSheetBehavior = bottomSheet;

        // Every branch sets both a target top and a state for the single settle call at the end.
        // Negative yvel is an upward fling.
        if (yvel < 0.0f) {
            if (bottomSheetBehavior.fitToContents) {
                // With fitToContents, an upward fling always goes to fitToContentsOffset in the
                // expanded state 3.
                top = bottomSheetBehavior.fitToContentsOffset;
                BottomSheetBehavior$State = 3;
            } else {
                top = releasedChild.getTop();
                int halfExpandedOffset = bottomSheetBehavior.halfExpandedOffset;
                // Otherwise the current top decides. Example with halfExpandedOffset 400: top 300
                // settles expanded, and top 500 settles half-expanded (state 6).
                if (top <= halfExpandedOffset) {
                    BottomSheetBehavior$State = 3;
                    top = bottomSheetBehavior.getExpandedOffset();
                } else {
                    BottomSheetBehavior$State = 6;
                    top = halfExpandedOffset;
                }
            }
        } else if (bottomSheetBehavior.hideable && bottomSheetBehavior.shouldHide(releasedChild, yvel)) {
            // A fast, mostly vertical downward fling hides the sheet at once. Example: xvel 100
            // and yvel 800 gives state 5 at parentHeight.
            if ((Math.abs(xvel) < Math.abs(yvel)) && yvel > 500.0f) {
                top = bottomSheetBehavior.parentHeight;
                BottomSheetBehavior$State = 5;
            } else {
                int top2 = releasedChild.getTop();
                int parentHeight = bottomSheetBehavior.parentHeight;
                // A slower hide gesture uses the midpoint between the expanded offset and
                // parentHeight. Example: expanded 0 and parent 1000 gives midpoint 500, so top 400
                // reopens the sheet and top 600 hides it.
                if (top2 <= (bottomSheetBehavior.getExpandedOffset() + parentHeight) / 2) {
                    if (bottomSheetBehavior.fitToContents) {
                        top = bottomSheetBehavior.fitToContentsOffset;
                        BottomSheetBehavior$State = 3;
                    } else if (Math.abs(releasedChild.getTop() - bottomSheetBehavior.getExpandedOffset()) < Math.abs(releasedChild.getTop() - bottomSheetBehavior.halfExpandedOffset)) {
                        top = bottomSheetBehavior.getExpandedOffset();
                        BottomSheetBehavior$State = 3;
                    } else {
                        top = bottomSheetBehavior.halfExpandedOffset;
                        BottomSheetBehavior$State = 6;
                    }
                } else {
                    top = parentHeight;
                    BottomSheetBehavior$State = 5;
                }
            }
        } else if (yvel != 0.0f && !(Math.abs(xvel) > Math.abs(yvel))) {
            if (bottomSheetBehavior.fitToContents) {
                top = bottomSheetBehavior.collapsedOffset;
                BottomSheetBehavior$State = 4;
            } else {
                int top3 = releasedChild.getTop();
                // The nearer of half-expanded and collapsed wins, and a tie goes to collapsed
                // because the test is strict.
                if (Math.abs(top3 - bottomSheetBehavior.halfExpandedOffset) < Math.abs(top3 - bottomSheetBehavior.collapsedOffset)) {
                    top = bottomSheetBehavior.halfExpandedOffset;
                    BottomSheetBehavior$State = 6;
                } else {
                    top = bottomSheetBehavior.collapsedOffset;
                    BottomSheetBehavior$State = 4;
                }
            }
        } else {
            // No vertical velocity, or mostly horizontal motion: the sheet snaps to the nearest
            // resting position from its current top.
            int top4 = releasedChild.getTop();
            if (bottomSheetBehavior.fitToContents) {
                if (Math.abs(top4 - bottomSheetBehavior.fitToContentsOffset) < Math.abs(top4 - bottomSheetBehavior.collapsedOffset)) {
                    top = bottomSheetBehavior.fitToContentsOffset;
                    BottomSheetBehavior$State = 3;
                } else {
                    top = bottomSheetBehavior.collapsedOffset;
                    BottomSheetBehavior$State = 4;
                }
            } else {
                int halfExpandedOffset = bottomSheetBehavior.halfExpandedOffset;
                if (top4 < halfExpandedOffset) {
                    // Above half-expanded, the top itself (its distance from 0) is compared with
                    // its distance to the collapsed offset. Example with half 400 and collapsed
                    // 500: top 100 gives 100 < 400, so expanded; top 300 gives 300 >= 200, so
                    // half-expanded.
                    if (top4 < Math.abs(top4 - bottomSheetBehavior.collapsedOffset)) {
                        BottomSheetBehavior$State = 3;
                        top = bottomSheetBehavior.getExpandedOffset();
                    } else {
                        top = bottomSheetBehavior.halfExpandedOffset;
                        BottomSheetBehavior$State = 6;
                    }
                } else if (Math.abs(top4 - halfExpandedOffset) < Math.abs(top4 - bottomSheetBehavior.collapsedOffset)) {
                    top = bottomSheetBehavior.halfExpandedOffset;
                    BottomSheetBehavior$State = 6;
                } else {
                    top = bottomSheetBehavior.collapsedOffset;
                    BottomSheetBehavior$State = 4;
                }
            }

        }

        // This is the only exit of the method, so the chosen top and state always reach the
        // behavior together.
        bottomSheetBehavior.startSettlingAnimation(releasedChild, BottomSheetBehavior$State, top, true);
    }

    @Override
    public final void onViewMoved(View changedView, int newTop, int dy) {
        // Only the new top is forwarded; dx-free dy is ignored because slide progress is computed
        // from the top alone.
        bottomSheet.dispatchOnSlide(newTop);
    }

    @Override
    public final void onDragStateChanged(int state) {
        // Only drag state 1 is handled, and only for a draggable sheet. Mirroring it into the
        // sheet state is what makes canCaptureView refuse a second capture.
        if (state == 1) {
            BottomSheetBehavior bottomSheetBehavior = bottomSheet;
            if (bottomSheetBehavior.draggable) {
                bottomSheetBehavior.setStateInternal(1);
            }
        }
    }

    @Override
    public final int getDefaultSize() {
        BottomSheetBehavior bottomSheetBehavior = bottomSheet;
        // This is the same bound that clampVertical uses as its maximum, so the reported range
        // matches the clamping.
        if (bottomSheetBehavior.hideable) {
            return bottomSheetBehavior.parentHeight;
        } else {
            return bottomSheetBehavior.collapsedOffset;
        }
    }
}
