package app.anim;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Sets the view's width to the animated value on each frame, so that a side panel slides open or shut. */
public final class WidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;

    public WidthUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (Integer) animation.getAnimatedValue();
        view.setLayoutParams(params);
    }
}
