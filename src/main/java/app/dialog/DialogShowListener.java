/*
 * Tints an AlertDialog's buttons with a colour resource chosen by kind once the dialog is shown,
 * using the target object to find a context. Kind 0 expects a DatePickerDialogFragment and kind 1
 * an OrderDetailActivity. Any other kind expects an ActionClickListener whose fragment supplies
 * the activity.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.background.ActionClickListener;

import app.util.ViewUtil;

import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import si.a1.blagajna.R;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Decides how target is cast in onShow, so kind and target type must match or the cast fails
     * with a ClassCastException when the dialog shows.
     */
    public final int kind;
    public final Object target;
    public final AlertDialog dialog;

    public DialogShowListener(final Object subject, final AlertDialog alertDialog, final int kind) {
        this.kind = kind;
        this.target = subject;
        this.dialog = alertDialog;
    }

    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        switch (this.kind) {
            default: {
                final ActionClickListener listener = (ActionClickListener) this.target;
                final AlertDialog dialog = this.dialog;
                // Tinting is skipped when the fragment is no longer attached to an activity, which
                // leaves the default button colours.
                if (listener.fragment.getActivity() != null) {
                    ViewUtil.tintDialogButtons(dialog, listener.fragment.getActivity(), R.color.telekom_blue);
                }
                return;
            }
            case 2: {
                final ActionClickListener listener = (ActionClickListener) this.target;
                final AlertDialog dialog = this.dialog;
                if (listener.fragment.getActivity() != null) {
                    ViewUtil.tintDialogButtons(dialog, listener.fragment.getActivity(), R.color.telekom_blue);
                }
                return;
            }
            case 1: {
                final OrderDetailActivity activity = (OrderDetailActivity) this.target;
                // The activity itself is the context here, so no attachment check is made and the
                // buttons are tinted black.
                ViewUtil.tintDialogButtons(this.dialog, activity, R.color.black);
                return;
            }
            case 0: {
                final DatePickerDialogFragment fragment = (DatePickerDialogFragment) this.target;
                final AlertDialog dialog = this.dialog;
                if (fragment.getActivity() != null) {
                    ViewUtil.tintDialogButtons(dialog, fragment.getActivity(), R.color.telekom_blue);
                }
                return;
            }
        }
    }
}
