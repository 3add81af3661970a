package app.tables2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import app.receiver.FinishInvoiceViewModel;

import eu.ralsaren.pantheonra.view.tables.table.TableActivity;

import j0.m0_2;

import j1.q_2;

import si.a1.blagajna.R;

/**
 * type picks both the cast of target and the behaviour in each callback. Types a callback does not
 * handle fall through to the adapter default. A target of the wrong type throws
 * ClassCastException.
 */
public final class AnimatorListener extends AnimatorListenerAdapter {
    public final Object target;
    public final int type;

    /**
     * This constructor always sets type 2.
     */
    public AnimatorListener(m0_2 listener, View view) {
        this.type = 2;
        this.target = listener;
    }

    public AnimatorListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (type) {
            case 0:
                super.onAnimationStart(animator);
                View container = ((TableActivity) this.target).findViewById(R.id.container2);
                // Type 0 shows container2 when the animation starts. TableAnimatorListener type 0
                // hides it again at the end.
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            case 2:
                ((m0_2) this.target).b();
                break;
            case 4:
                // Android calls onAnimationEnd after onAnimationCancel as well. So type 4 always
                // resets s to 0 and n to null, even on cancel.
                j3.h_2 infiniteCircleAnimationData = (j3.h_2) this.target;
                infiniteCircleAnimationData.t.a(0, false);
                infiniteCircleAnimationData.s = 2;
                infiniteCircleAnimationData.n = animator;
                break;
            default:
                super.onAnimationStart(animator);
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (this.type) {
            case 1:
                ActionBarOverlayLayout overlayLayout = (ActionBarOverlayLayout) this.target;
                // Cancel and end reset the same two fields, so the overlay ends in the same state
                // either way.
                overlayLayout.x = null;
                overlayLayout.k = false;
                break;
            case 2:
                ((m0_2) this.target).a();
                break;
            default:
                super.onAnimationCancel(animator);
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (this.type) {
            case 1:
                ActionBarOverlayLayout overlayLayout = (ActionBarOverlayLayout) this.target;
                overlayLayout.x = null;
                overlayLayout.k = false;
                break;
            case 2:
                ((m0_2) this.target).c();
                break;
            case 3:
                ((q_2) this.target).m();
                // The listener removes itself, so it runs at most once even if the animator is
                // started again.
                animator.removeListener(this);
                break;
            case 4:
                j3.h_2 infiniteCircleAnimationData = (j3.h_2) this.target;
                infiniteCircleAnimationData.s = 0;
                infiniteCircleAnimationData.n = null;
                break;
            case 5:
                FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel) this.target;
                ((View) finishInvoiceViewModel.invoice).setVisibility(8);
                finishInvoiceViewModel.adapter = null;
                finishInvoiceViewModel.futures = null;
                break;
            case 6:
                s3.m_2 toggle = (s3.m_2) this.target;
                toggle.c.setChecked(toggle.j);
                toggle.p.start();
                break;
            case 7:
                ((ExpandableTransformationBehavior) this.target).b = null;
                break;
            case 8:
                ((HideBottomViewOnScrollBehavior) this.target).c = null;
                break;
            default:
                super.onAnimationEnd(animator);
                break;
        }
    }
}
