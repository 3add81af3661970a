package focus;

import android.view.View;
import android.widget.EditText;

import app.receiver.FinishInvoiceViewModel;

/**
 * Focus listener of the fiscal counter's start number field (FinishInvoiceViewModel.bindLanbeVelField,
 * mode 3): when the field loses focus, its number is saved.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final FinishInvoiceViewModel model;
    public final int mode;

    public FocusChangeListener(FinishInvoiceViewModel model, int mode) {
        this.model = model;
        this.mode = mode;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            FinishInvoiceViewModel.saveStartNumber(this.model, (EditText) view);
        }
    }
}
