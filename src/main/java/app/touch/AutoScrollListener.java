package app.touch;

import app.compat.AccessibilityHelper;
import app.holder.DeferredTask;
import android.widget.ListView;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import java.util.WeakHashMap;

/**
 * Helper class for implementing drag-to-scroll by listening to touch events and handling the
 * scrolling automatically.
 */
public final class AutoScrollListener implements View.OnTouchListener {

    /**
     * Tracks scrolling state. Times are in milliseconds.
     */
    public final ScrollState scrollState = new ScrollState();

    public final AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * Whether or not any scrolling is enabled.
     */
    public boolean enabled;

    public final ListView view;
    /**
     * Holds the same object as view, since the constructor assigns both from one argument.
     */
    public final ListView listView;

    /**
     * Per-axis values, indexed by HORIZONTAL and VERTICAL: the part of the view size that
     * counts as edge, the largest edge size and the scale from view size to velocity.
     */
    public final float[] edgeWeights = new float[] {0.0F, 0.0F};
    public final float[] maxEdges = new float[] {Float.MAX_VALUE, Float.MAX_VALUE};
    public final float[] velocityScale = new float[] {0.0F, 0.0F};

    /**
     * The slowest scroll velocity.
     */
    public final float[] minVelocity = new float[] {0.0F, 0.0F};

    /**
     * The fastest possible scroll velocity.
     */
    public final float[] maxVelocity = new float[] {Float.MAX_VALUE, Float.MAX_VALUE};
    /**
     * How the edge value is computed, see {@link #computeEdgeValue(float, float)}.
     */
    public final int edgeType;

    /** Delay before starting autoscroll, in milliseconds. */
    public final int delayMs;

    /** Runnable used to delay start of autoscroll until user hovers over region for {@link #delayMs}. */
    public DeferredTask scrollRunnable;

    /**
     * Whether the autoscroller is currently active.
     */
    public boolean active;

    /**
     * Whether scrolling has been started; {@link #doScroll()} then only clears {@link #active}.
     */
    public boolean isScrolling;

    /**
     * Read once when the class loads, and used as delayMs.
     */
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    /**
     * Whether we are currently pressing on a view.
     */
    public boolean isDown;
    /**
     * Whether {@link #scrollRunnable} has already been started for the current press.
     */
    public boolean wasPosted;

    public AutoScrollListener(ListView view) {

        scrollState.startTime = Long.MIN_VALUE;
        scrollState.endTime = -1L;
        scrollState.lastFrameTime = 0L;

        this.view       = view;
        final float density = Resources.getSystem().getDisplayMetrics().density;

        // Converts dp per second into pixels per millisecond, rounding to whole pixels first. At
        // density 2, 1575 dp gives 3150 px, which is 3.15 px/ms.
        maxVelocity[HORIZONTAL] = (int) (MAX_VELOCITY_DP * density + 0.5F) / 1000.0F;
        maxVelocity[VERTICAL] = (int) (MAX_VELOCITY_DP * density + 0.5F) / 1000.0F;

        // At density 2, 315 dp gives 630 px, which is 0.63 px/ms.
        minVelocity[HORIZONTAL] = (int) (MIN_VELOCITY_DP * density + 0.5F) / 1000.0F;
        minVelocity[VERTICAL] = (int) (MIN_VELOCITY_DP * density + 0.5F) / 1000.0F;

        edgeType        = EDGE_ABSOLUTE;
        edgeWeights[HORIZONTAL] = DEFAULT_MULTIPLIER;
        edgeWeights[VERTICAL] = DEFAULT_MULTIPLIER;

        maxEdges[HORIZONTAL] = Float.MAX_VALUE;
        maxEdges[VERTICAL] = Float.MAX_VALUE;

        velocityScale[HORIZONTAL] = DEFAULT_VELOCITY_SCALE;
        velocityScale[VERTICAL] = DEFAULT_VELOCITY_SCALE;

        delayMs = tapTimeout;

        // Ramp-up and duration are both 500 ms.
        scrollState.rampUp = MAX_DURATION_MS;

        scrollState.duration = MAX_DURATION_MS;

        listView = view;
    }

    /**
     * Clamps the given value to the given bounds.
     *
     * @param value the value to be clamped.
     * @param min the minimum value.
     * @param max the maximum value.
     * @return the value after it has been clamped to the given range.
     */
    public static float clamp(float value, float min, float max) {
        // Max is checked first, so if min exceeds max, values above max still return max.
        if (value > max) {
            return max;
        }

        return value < min ? min : value;
    }

    public float computeVelocity(float distanceFromEdge, float inputRange, float outputRange, int axis) {
        // The edge zone is 20% of the view size by default, capped by maxEdges. A 1000 px view
        // gets a 200 px edge.
        final float edge = clamp(edgeWeights[axis] * inputRange, 0.0F, maxEdges[axis]);
        // Far-edge depth minus near-edge depth: negative near the start, positive near the end, 0
        // in the middle. With d=50 in 1000 and an edge of 200, this gives 0 - 0.75 = -0.75.
        float value = computeEdgeValue(inputRange - distanceFromEdge, edge) - computeEdgeValue(distanceFromEdge, edge);
        if (value < 0.0F) {               // We're in the lower edge
            // The interpolator works on the magnitude, so both edges accelerate the same way. With
            // its default factor, 0.75 becomes 0.5625.
            value = -interpolator.getInterpolation(-value);
            value = clamp(value, -1.0F, 1.0F);
        } else if (value > 0.0F) {        // We're in the upper edge
            value = interpolator.getInterpolation(value);
            value = clamp(value, -1.0F, 1.0F);
        } else {
            return 0.0F;
        }

        // Returning here stops the minimum velocity from applying when the interpolated depth is
        // 0.
        if (value == 0.0F) {
            return 0.0F;
        }

        // Scale 1/1000 times the output size: a 1000 px view and a value of 0.5625 give 0.5625
        // px/ms, which the minimum raises to 0.63 at density 2.
        final float vScale = velocityScale[axis] * outputRange;
        final float vMin = minVelocity[axis];
        final float vMax = maxVelocity[axis];
        final float velocity = value * vScale;

        if (value > 0.0F) {
            return clamp(velocity, vMin, vMax);
        } else {
            // Clamping the magnitude keeps negative velocities within the same min/max limits.
            return -clamp(-velocity, vMin, vMax);
        }
    }

    private static final float DEFAULT_MULTIPLIER = 0.2F;

    private static final float DEFAULT_VELOCITY_SCALE = 1.0F / 1000.0F;

    private static final int MIN_VELOCITY_DP = 315;

    private static final int MAX_VELOCITY_DP = 1575;

    private static final int MAX_DURATION_MS = 500;

    private static final int EDGE_INSIDE = 0;
    private static final int EDGE_ABSOLUTE = 1;
    private static final int EDGE_OUTSIDE = 2;

    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    /**
     * Computes a value for how deep the given distance lies inside the edge, from 0 to 1;
     * for EDGE_OUTSIDE a distance outside the content gives a value relative to the edge size.
     *
     * @param distanceFromEdge how far from the boundary we are (in the same axis)
     * @param maxEdge the size of the edge (in the same axis)
     */
    public float computeEdgeValue(float distanceFromEdge, float maxEdge) {
        // A zero edge size would divide by zero, so it yields 0.
        if (maxEdge != 0.0F) {
            if (edgeType == EDGE_INSIDE || edgeType == EDGE_ABSOLUTE) {
                if (distanceFromEdge < maxEdge) {
                    if (distanceFromEdge >= 0.0F) {
                        // Falls off linearly from 1 at the boundary to 0 at maxEdge. A distance of
                        // 50 in a 200 edge gives 0.75.
                        return 1.0F - distanceFromEdge / maxEdge;
                    }
                    // Past the boundary, only the absolute type keeps full depth, and only while
                    // active.
                    if (active && edgeType == EDGE_ABSOLUTE) {
                        return 1.0F;
                    }
                }
            } else if (edgeType == EDGE_OUTSIDE && distanceFromEdge < 0.0F) {
                // Grows with the distance outside: -100 with a 200 edge gives 0.5.
                return distanceFromEdge / -maxEdge;
            }
        }

        return 0.0F;
    }

    public void doScroll() {

        if (isScrolling) {

            active = false;
            return;
        }

        final long time = AnimationUtils.currentAnimationTimeMillis();

        // Elapsed time is held within 0..duration (500 ms) before it is stored.
        int deltaTime = (int) (time - scrollState.startTime);

        if (deltaTime > scrollState.duration) {
            deltaTime = scrollState.duration;
        } else if (deltaTime < 0) {
            deltaTime = 0;
        }

        scrollState.durationMs = deltaTime;
        scrollState.progress = scrollState.progressAt(time);
        scrollState.endTime = time;
    }

    public boolean canScroll() {

        final ScrollState scroll    = scrollState;
        final float dy              = scroll.dy;
        // Only the sign of dy matters. When dy is 0, 0/0 is NaN, which casts to 0 and means no
        // direction.
        final int direction = (int) (scroll.dy / Math.abs(dy));
        if (direction != 0) {

            final ListView listView = this.listView;
            final int count = listView.getCount();
            // An empty list never scrolls.
            if (count != 0) {

                final int childCount = listView.getChildCount();
                final int firstPos   = listView.getFirstVisiblePosition();
                if (direction > 0) {

                    // Are we scrolling down, and is the bottom child fully visible?
                    // Then no.
                    final int lastPos = firstPos + childCount;
                    if (lastPos >= count && listView.getChildAt(childCount - 1).getBottom() <= listView.getHeight()) {

                        return false;
                    }
                } else if (direction < 0) {

                    // Are we scrolling up, and the top child is fully visible? Then no.
                    if (firstPos <= 0 && listView.getChildAt(0).getTop() >= 0) {

                        return false;
                    }
                }

                // Can scroll :)
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch (final View v, final MotionEvent event) {

        if (!enabled) {

            return false;
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:           // its ACTION_DOWN
                isDown      = true;
                wasPosted   = false;
                break;

            // A move falls through to recompute velocities, just like a down event.
            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:         // its ACTION_CANCEL
            case MotionEvent.ACTION_UP:             // its ACTION_UP
                // Up or cancel ends the gesture. If scrolling has started, doScroll only clears
                // active.
                doScroll();
                return false;

            default:
                return false;

        }

        final float x = event.getX();
        final float y = event.getY();

        // The touch position is measured against v's size, while the velocity scales with the
        // scrolled view's size.
        float dx = computeVelocity(x, v.getWidth(), view.getWidth(), HORIZONTAL);
        float dy = computeVelocity(y, v.getHeight(), view.getHeight(), VERTICAL);

        final ScrollState scroll2   = scrollState;
        scroll2.dx = dx;
        scroll2.dy = dy;

        // The listener never consumes events; every path returns false.
        if (active || !canScroll()) {

            return false;
        }

        if (scrollRunnable == null) {

            // Created once, on first need, and reused for later presses.
            scrollRunnable = new DeferredTask(this, 23);
        }

        active = true;
        isScrolling = true;
        // The first trigger of a press waits delayMs (the tap timeout), so taps do not scroll.
        // Later triggers in the same press run at once.
        if (!wasPosted && delayMs > 0) {

            WeakHashMap tags = AccessibilityHelper.tags;
            view.postOnAnimationDelayed(scrollRunnable, delayMs);
        }
        else {

            scrollRunnable.run();
        }
        wasPosted = true;

        return false;
    }

    /** Scroll progress over time: t runs 0 to 0.5 while ramping up, then from 1 - progress to 1 after the stop. */
    public static final class ScrollState {
        public long startTime, endTime, lastFrameTime;
        public int rampUp, duration, durationMs;
        public float progress, dx, dy;

        public float progressAt(long now) {
            if (now < startTime) return 0.0F;
            if (endTime < 0 || now < endTime) return 0.5F * clamp((now - startTime) / (float) rampUp, 0.0F, 1.0F);
            return 1.0F - progress + progress * clamp((now - endTime) / (float) durationMs, 0.0F, 1.0F);
        }
    }
}
