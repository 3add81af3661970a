package app.listener;

import android.view.View;

import app.bill.BillDataFragment;

/**
 * Focus listener of BillDataFragment's payment field (mode 2): when the field gains focus, the
 * payment type list drops down, as a click on it does (ClickHandler mode 0).
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final BillDataFragment fragment;
    public final int mode;

    public FocusChangeHandler(BillDataFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.fragment.paymentField.showDropDown();
        }
    }
}
