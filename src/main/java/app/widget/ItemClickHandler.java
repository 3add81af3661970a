package app.widget;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import app.bill.BillDataFragment;

/**
 * Item listener of BillDataFragment's payment field (mode 2): once a payment type is picked from
 * the list, the keyboard is hidden; the field keeps the picked name, which the save reads.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {
    public final BillDataFragment fragment;
    public final int mode;

    public ItemClickHandler(BillDataFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager imm = (InputMethodManager) this.fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.fragment.paymentField.getWindowToken(), 0);
    }
}
