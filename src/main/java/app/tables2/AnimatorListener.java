/*
 * Animation listener that branches on type. Type 0 makes TableActivity's container2 visible when
 * the animation starts. Type 5 hides a FinishInvoiceViewModel's invoice view when the animation
 * ends and clears its adapter and futures. Every other case only calls the adapter's default.
 */
package app.tables2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.receiver.FinishInvoiceViewModel;

import eu.ralsaren.pantheonra.view.tables.table.TableActivity;

import si.a1.blagajna.R;

public final class AnimatorListener extends AnimatorListenerAdapter {
    public final Object target;
    public final int type;

    public AnimatorListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (type) {
            case 0:
                super.onAnimationStart(animator);
                // container2 may be missing from the layout, so the lookup is checked for null.
                View container = ((TableActivity) this.target).findViewById(R.id.container2);
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            default:
                super.onAnimationStart(animator);
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (this.type) {
            case 5:
                // invoice is held as an Object and must be a View here, or the cast throws.
                FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel) this.target;
                ((View) finishInvoiceViewModel.invoice).setVisibility(View.GONE);
                finishInvoiceViewModel.adapter = null;
                finishInvoiceViewModel.futures = null;
                break;
            default:
                super.onAnimationEnd(animator);
                break;
        }
    }
}
