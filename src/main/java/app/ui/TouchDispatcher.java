package app.ui;

import android.view.MotionEvent;
import android.view.View;

import app.product3.ProductDetailFragment;

/**
 * Touch listener shared by several views; the kind selects the handling.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Marks the product picture as reset; target is the ProductDetailFragment.
        switch (kind) {
            default:
            {
                ProductDetailFragment fragment = (ProductDetailFragment)target;
                // Sets the flag only; the touch is not consumed.
                fragment.isPictureReset = true;
                return false;
            }
        }
    }
}
