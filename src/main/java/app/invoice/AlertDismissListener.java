/*
 * Dismisses the dialog it was built with when a dialog button is clicked. The constructor's mode
 * is stored, but every mode, including 0, ends in one dismiss() call, and the button index does
 * not matter.
 */
package app.invoice;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class AlertDismissListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;

    public AlertDismissListener(AlertDialog alertDialog, int n) {
        this.mode = n;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(DialogInterface closeable, int n) {
        switch (this.mode) {
            default: {
                this.dialog.dismiss();
                return;
            }
            case 0: 
        }
        this.dialog.dismiss();
    }
}
