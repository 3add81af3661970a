/*
 * Recolors the text of an AlertDialog's buttons to black once the dialog is shown. It is
 * registered through setOnShowListener, so the buttons already exist when getButton is called. The
 * mode fixed at construction picks which buttons change: the neutral button alone, or the positive
 * and negative pair.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

/** Colors the dialog buttons black once the dialog is shown. */
public final class ButtonColorListener implements DialogInterface.OnShowListener {
    /** The operation mode. */
    public final int mode;

    /** A reference to the dialog. */
    public final AlertDialog alertDialog;

    /** Creates a new button color listener for the given dialog. */
    public ButtonColorListener(AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Mode 0 is used by MessageDialogFragment, which has only a neutral button, and mode 1 by
        // YesNoDialogFragment with its positive and negative buttons.
        switch(mode) {
            case 0: {
                Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if(neutralButton != null) {
                    neutralButton.setTextColor(Color.BLACK);
                }
                break;
            }
            case 1: {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // getButton returns null for a button the dialog was built without, so each button
                // is checked before it is recolored.
                if(positiveButton != null) {
                    positiveButton.setTextColor(Color.BLACK);
                }
                if(negativeButton != null) {
                    negativeButton.setTextColor(Color.BLACK);
                }
                break;
            }
            // Mode 2 and any other value color the same positive and negative buttons as mode 1,
            // but call setTextColor without a null check, so both buttons must have been added to
            // the dialog.
            case 2: {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                positiveButton.setTextColor(Color.BLACK);
                negativeButton.setTextColor(Color.BLACK);
                break;
            }
            default: {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                positiveButton.setTextColor(Color.BLACK);
                negativeButton.setTextColor(Color.BLACK);
                break;
            }
        }
    }
}
