/*
 * Animation-end listener for a TableActivity in which only type 0 does anything; any other type
 * skips even the adapter's default. The arguments are untyped: for type 0, activityRef must be a
 * TableActivity and fragment must be a Fragment or null.
 */
package app.tables2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.ralsaren.pantheonra.view.tables.table.TableActivity;

import si.a1.blagajna.R;

/**
 * Type 0 finishes hiding the partial charge: it hides container2, removes the fragment and
 * deselects the button.
 */
public final class TableAnimatorListener extends AnimatorListenerAdapter {
    public final int type;
    public final Object activityRef;
    public final Object fragment;

    public TableAnimatorListener(int type, Object activityRef, Object fragment) {
        this.type = type;

        this.activityRef = activityRef;
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (type) {
            case 0:
                Fragment fragment = (Fragment) this.fragment;
                super.onAnimationEnd(animator);
                TableActivity tableActivity = (TableActivity) this.activityRef;
                View container = tableActivity.findViewById(R.id.container2);
                if (container != null) {
                    container.setVisibility(View.GONE);
                }
                // A null fragment skips the removal, but the container is still hidden and the
                // button is still deselected.
                if (fragment != null) {
                    FragmentManager fragmentManager = tableActivity.getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    tableActivity.commitTransaction(transaction);
                }
                View view = tableActivity.partialInvoiceButton;
                // The button may be absent, so it is deselected only when present.
                if (view != null) {
                    view.setSelected(false);
                    break;
                }
                break;
        }
    }
}
