/*
 * Dismisses the dialog passed to onClick. Modes 0, 1 and any other value all do the same, and the
 * clicked button index does not affect the result.
 */
package app.invoice;

import android.content.DialogInterface;

import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

public final class DialogDismissListener
implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogDismissListener(int n) {
        this.mode = n;
    }

    @Override
    public final void onClick(DialogInterface closeable, int n) {
        n = this.mode;
        if (n != 0) {
            if (n != 1) {
                n = CashRegisterActivity.initialRequestCode;
                closeable.dismiss();
            } else {
                n = CashRegisterActivity.initialRequestCode;
                closeable.dismiss();
            }
        } else {
            n = CashRegisterActivity.initialRequestCode;
            closeable.dismiss();
        }
    }
}
