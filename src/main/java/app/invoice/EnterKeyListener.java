package app.invoice;

import android.view.KeyEvent;
import android.view.View;

public final class EnterKeyListener implements View.OnKeyListener {
    public final ProductBrowseFragment fragment;

    public EnterKeyListener(ProductBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Action 0 is ACTION_DOWN and 66 is KEYCODE_ENTER. Only the Enter press is consumed, and
        // key-up passes through.
        if (event.getAction() != 0 || keyCode != 66) {
            return false;
        }
        this.fragment.refreshProducts(true);
        return true;
    }
}
