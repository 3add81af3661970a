/*
 * Click handler for TextInputDialog buttons. Action 0 reports a confirmation and any other action
 * value reports a negative answer; both then close the dialog with its keyboard hidden.
 */
package app.dialog;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final TextInputDialog owner;
    public final int action;

    public DialogButtonListener(final TextInputDialog dialog, final int action) {
        this.action = action;
        this.owner = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The listener is called before the dialog is dismissed, so it still sees the dialog as it
        // was. A missing listener only skips the callback, and the dialog still closes.
        switch(this.action) {
            default: {
                final TextInputDialog owner = this.owner;
                final YesNoDialogListener listener = owner.listener;
                if (listener != null) {
                    listener.onNegative(owner);
                }
                TextInputDialog.hideKeyboardAndDismiss(owner);
                return;
            }
            case 0: {
                final TextInputDialog owner = this.owner;
                final YesNoDialogListener listener = owner.listener;
                if (listener != null) {
                    listener.onDateRangeConfirmed(owner);
                }
                TextInputDialog.hideKeyboardAndDismiss(owner);
                return;
            }
        }
    }
}
