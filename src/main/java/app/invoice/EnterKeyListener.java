/*
 * Turns an Enter key press on the watched view into a product refresh in the browse fragment,
 * called with true, and lets every other key through.
 */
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
        // Only the Enter press is consumed, and key-up passes through.
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // The true argument is the Enter-driven refresh; the scanner path in ScanResultHandler
        // calls the same method with false.
        this.fragment.refreshProducts(true);
        return true;
    }
}
