/*
 * Handles two buttons of ProductSearchFragment by mode: mode 0 animates the category panel open or
 * shut, and any other mode posts a ProductSearchCloseEvent carrying the fragment on the default
 * EventBus.
 */
package app.product;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.events.ProductSearchCloseEvent;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

public final class CategoryToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final ProductSearchFragment fragment;

    public CategoryToggleClickListener(ProductSearchFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ValueAnimator va;
        switch (mode) {
            case 0:
                Fragment f = this.fragment;
                // A fragment without a view, for example after its view is destroyed, makes the
                // click do nothing.
                if (f.getView() != null) {
                    View categoryView = f.getView().findViewById(R.id.categoryView);
                    int currentWidth = categoryView.getLayoutParams().width;
                    // A panel width of exactly 0 counts as closed. With an 800 px fragment view
                    // the panel animates between 0 and 400 px over 250 ms, and when closing it
                    // starts from 400 rather than from its current width.
                    boolean expanded = currentWidth != 0;
                    int maxWidth = f.getView().getWidth() / 2;
                    // Collapse the category panel when it is open, otherwise open it to half the width
                    if (expanded) {
                        va = ValueAnimator.ofInt(maxWidth, 0);
                    } else {
                        va = ValueAnimator.ofInt(0, maxWidth);
                    }
                    va.setDuration(250);
                    va.addUpdateListener(new WidthAnimatorUpdateListener(categoryView, 0));
                    va.start();
                }
                break;
            default:
                EventBus.getDefault().post(new ProductSearchCloseEvent(this.fragment));
                break;
        }
    }
}
