/*
 * Handles the four buttons of AddRemoveDialog by action code: 0 confirms the quantity, 1 cancels,
 * 2 adds one and any other value deducts one. The steppers read and rewrite the edit_quantity
 * field through ViewUtil and keep the cursor at the end. Only confirm and cancel notify the
 * fragment's listener and close the dialog.
 */
package app.dialog;

import android.view.View;

import java.math.BigDecimal;

import si.a1.blagajna.R;

import app.fiscal2.MoneyAmount;

import app.util.ViewUtil;

public final class QuantityClickListener implements View.OnClickListener {
    public final int action;
    public final AddRemoveDialog fragment;

    public QuantityClickListener(final AddRemoveDialog _fragment, final int action) {
        this.action = action;
        this.fragment = _fragment;
    }

    @Override
    public final void onClick(View v) {
        switch(this.action) {
            case 0: {
                final AddRemoveDialog fragment = this.fragment;
                // A negative quantity blocks confirmation with a toast and keeps the dialog open;
                // zero is accepted.
                if (ViewUtil.getDecimal(fragment.getView(), R.id.edit_quantity).isLessThan(MoneyAmount.ZERO)) {
                    ViewUtil.showShortToastResource(R.string.error_quantity_below_zero);
                } else {
                    final YesNoDialogListener listener = fragment.listener;
                    if (listener != null) {
                        listener.onDateRangeConfirmed(fragment);
                    }
                    AddRemoveDialog.hideKeyboardAndDismiss(fragment);
                }
                return;
            }
            case 1: {
                final AddRemoveDialog fragment = this.fragment;
                final YesNoDialogListener listener = fragment.listener;
                if (listener != null) {
                    listener.onNegative(fragment);
                }
                AddRemoveDialog.hideKeyboardAndDismiss(fragment);
                return;
            }
            case 2: {
                final AddRemoveDialog fragment = this.fragment;
                // There is no upper bound, so 4 becomes 5 and 2.5 becomes 3.5.
                final MoneyAmount add = ViewUtil.getDecimal(fragment.getView(), R.id.edit_quantity).add(BigDecimal.ONE);
                ViewUtil.setDecimalText(fragment.getView(), R.id.edit_quantity, add);
                // Places the cursor after the rewritten text so further typing appends to it.
                fragment.quantityField.setSelection(fragment.quantityField.getText().length());
                return;
            }
            default: {
                final AddRemoveDialog fragment = this.fragment;
                MoneyAmount add = ViewUtil.getDecimal(fragment.getView(), R.id.edit_quantity);
                final MoneyAmount zero = MoneyAmount.ZERO;
                // Deduct never goes below zero: 2.5 becomes 1.5 and 0.4 becomes 0. A value already
                // at or below zero, such as -2, is written back unchanged.
                if (add.isGreaterThan(zero)) {
                    if (add.isAtLeast(MoneyAmount.ONE)) {
                        add = add.add(new MoneyAmount(-1));
                    } else {
                        add = zero;
                    }
                }
                ViewUtil.setDecimalText(fragment.getView(), R.id.edit_quantity, add);
                fragment.quantityField.setSelection(fragment.quantityField.getText().length());
            }
        }
    }
}
