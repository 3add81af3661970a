package app.dialog;

import android.content.DialogInterface;

/** Listener class handling the yes/no dialog button clicks. */
public final class YesNoButtonListener implements DialogInterface.OnClickListener {
    /** The button action index. */
    public final int actionIndex;

    /** The reference to the fragment. */
    public final YesNoDialogFragment dialog;

    /**
     * Creates a button click listener for a specific button action and attached fragment.
     *
     * @param actionIndex The button action index.
     * @param dialog The fragment.
     */
    public YesNoButtonListener(YesNoDialogFragment dialog, int actionIndex) {
        this.actionIndex = actionIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Index 0 is positive and any other index negative. No dismiss is needed because
        // AlertDialog closes itself after a button click. If the listener was cleared on detach,
        // nothing is called.
        switch (actionIndex) {
            case 0: {
                if (dialog.listener != null) {
                    dialog.listener.onDateRangeConfirmed(dialog);
                }
                break;
            }
            default: {
                if (dialog.listener != null) {
                    dialog.listener.onNegative(dialog);
                }
                break;
            }
        }
    }
}
