/*
 * Applies each animated integer to a view's layout height, or to its width when useHeight is
 * false. It then requests a layout so the new size takes effect on the next pass.
 */
package app.invoice;

import android.animation.ValueAnimator;
import android.view.View;

public final class ViewSizeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final boolean useHeight;
    public final View view;

    public ViewSizeAnimationListener(View view, boolean useHeight) {
        this.useHeight = useHeight;
        this.view = view;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values, as ValueAnimator.ofInt does; any other type
        // fails this cast.
        int intValue = ((Integer) animation.getAnimatedValue()).intValue();
        boolean useHeight = this.useHeight;
        View view = this.view;
        if (useHeight) {
            view.getLayoutParams().height = intValue;
        } else {
            view.getLayoutParams().width = intValue;
        }
        view.requestLayout();
    }
}
