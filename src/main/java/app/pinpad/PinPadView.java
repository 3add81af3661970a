/*
 * Holds the PIN pad's state: the typed PIN, its display, the clear and submit buttons, and the key
 * listeners PinFragment wires to them. The PIN is changed by direct field writes, and each change
 * is followed by updateDisplay.
 */
package app.pinpad;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import app.dialog.DateRangeListener;

import eu.ralsaren.pantheonra.view.pincheck.PinFragment;

/**
 * State of the PIN pad shown by {@link PinFragment}: the entered digits, their display and
 * the buttons that depend on them.
 */
public final class PinPadView implements DateRangeListener {
    public View rootView;
    public FragmentActivity activity;
    public Button clearButton;
    public PinFragment pinFragment;
    public TextView pinDisplay;
    public String pin;
    public Button submitButton;
    public PinKeyListener digitListener;
    public PinKeyListener loginListener;
    public PinKeyListener deleteListener;
    public PinKeyListener infoListener;

    /**
     * The view must be a Button; findViewById's result is cast without a check, and the button is
     * enabled before its listener is set.
     */
    public static void setupButton(View v, int id, View.OnClickListener listener) {
        Button b = (Button) v.findViewById(id);
        b.setEnabled(true);
        b.setOnClickListener(listener);
    }

    /**
     * pin must be non-null here. Clear and submit are enabled only while the PIN has at least one
     * character, so an empty pad cannot be submitted from the button.
     */
    public final void updateDisplay() {
        this.pinDisplay.setText(this.pin);
        this.clearButton.setEnabled(this.pin.length() != 0);
        this.submitButton.setEnabled(this.pin.length() != 0);
    }

    @Override // app.dialog.DateRangeListener
    public final void onDateRangeConfirmed(DialogFragment range) {
    }
}
