package app.util;

import android.animation.Animator;
import android.widget.TextView;

/**
 * Animator listener that scales the text view to 83% of its original size after the animation
 * ends, with a slight delay.
 * 
 */
public final class ScaleDownAnimatorListener implements Animator.AnimatorListener {

	public final TextView textView;

	public ScaleDownAnimatorListener(final TextView textView) {
		this.textView = textView;
	}

	@Override
	public final void onAnimationCancel(Animator animation) {
		// Do nothing
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// Sets an absolute scale of 0.83 rather than a relative one. The view's animator keeps its
		// listener, so it is taken off: else the end of this step would start it again, endlessly.
		textView.animate().setListener(null)
				.scaleX(0.83f)
				.scaleY(0.83f)
				.setDuration(150)
				.setStartDelay(50);
	}

	@Override
	public final void onAnimationRepeat(Animator animation) {
		// Do nothing
	}

	@Override
	public final void onAnimationStart(Animator animation) {
		// Do nothing
	}
}
