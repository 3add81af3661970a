/*
 * Applies each animated Integer value as the view's layout width and requests a relayout, so a
 * ValueAnimator.ofInt can drive a panel open or closed; both mode branches do the same.
 */
package app.product;

import android.animation.ValueAnimator;
import android.view.View;

public final class WidthAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final View view;

    public WidthAnimatorUpdateListener(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (mode) {
            case 0:
                View v = this.view;
                // The cast needs the animator to produce Integers, as ofInt does; a float animator
                // would throw ClassCastException.
                v.getLayoutParams().width = (Integer) valueAnimator.getAnimatedValue();
                v.requestLayout();
                break;
            default:
                View view = this.view;
                view.getLayoutParams().width = (Integer) valueAnimator.getAnimatedValue();
                view.requestLayout();
                break;
        }
    }
}
