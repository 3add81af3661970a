package app.dialog;

import android.view.View;
import android.widget.Button;

/** Listener for numpad button clicks. */
public final class NumpadButtonListener implements View.OnClickListener {
    /** The action: 0 for OK, 1 for cancel, anything else for a numpad key. */
    public final int buttonIndex;

    /** The reference to the fragment. */
    public final NumpadDialogFragment numpad;

    /**
     * Creates a button click listener for a specific button index and attached fragment.
     *
     * @param buttonIndex The button index.
     * @param numpad The fragment.
     */
    public NumpadButtonListener(NumpadDialogFragment numpad, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.numpad = numpad;
    }

    @Override
    public final void onClick(View view) {
        // Index 0 confirms and 1 cancels. Both tell the listener only if one is set, then always
        // dismiss the dialog.
        switch (buttonIndex) {
            case 0: {
                if (numpad.listener != null) {
                    numpad.listener.onDateRangeConfirmed(numpad);
                }
                numpad.dismiss();
                break;
            }
            case 1: {
                if (numpad.listener != null) {
                    numpad.listener.onCancelled(numpad);
                }
                numpad.dismiss();
                break;
            }
            default: {
                // Every digit and separator button shares one listener, so the appended text is
                // the button's own label. The clicked view must be a Button.
                Button button = (Button) view;
                String chars = button.getText().toString();
                numpad.appendText(chars);
                break;
            }
        }
    }
}
