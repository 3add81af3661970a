package app.dialog;

import android.view.View;

/** Listener class handling the password dialog button clicks. */
public final class PasswordButtonListener implements View.OnClickListener {
    /** The button action index. */
    public final int actionIndex;

    /** The reference to the fragment. */
    public final PasswordDialogFragment dialog;

    /**
     * Creates a button click listener for a specific button action and attached fragment.
     *
     * @param actionIndex The button action index.
     * @param dialog The fragment.
     */
    public PasswordButtonListener(PasswordDialogFragment dialog, int actionIndex) {
        this.actionIndex = actionIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Index 0 confirms and every other index counts as negative. Both notify the listener only
        // when set, then dismiss through the helper that also hides the keyboard.
        switch (actionIndex) {
            case 0: {
                if (dialog.listener != null) {
                    dialog.listener.onDateRangeConfirmed(dialog);
                }
                PasswordDialogFragment.dismissAndHideKeyboard(dialog);
                break;
            }
            default: {
                if (dialog.listener != null) {
                    dialog.listener.onNegative(dialog);
                }
                PasswordDialogFragment.dismissAndHideKeyboard(dialog);
                break;
            }
        }
    }
}
