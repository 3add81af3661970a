/*
 * Shows a numeric keypad dialog whose display text is built one character at a time. On-screen
 * buttons arrive through NumpadButtonListener and hardware keys reach onKey, and both paths end in
 * appendText. appendText allows one locale decimal separator and at most decimalScale digits after
 * it. clearOnNextKey makes the first input replace a preset number instead of extending it, and it
 * is turned off for restored instances. OK and Cancel report to the YesNoDialogListener found in
 * onAttach, and getDisplayText returns the typed value with '.' as the separator.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormatSymbols;
import java.util.Date;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.document.scan.RepeatTouchListener;
import app.fiscal2.MoneyAmount;
import app.util.ViewUtil;
import app.checks.Checks;

import si.a1.blagajna.R;

/**
 * onCreateDialog registers this class as the dialog's key listener, so hardware keys come to onKey
 * and a true return consumes the event.
 */
public class NumpadDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {
    /** The number of decimals allowed after the separator. */
    public static final int decimalScale;

    static {
        Date deadline = FiscalConfig.croatiaDeadline;
        // The scale is read once, when the class loads, from the decimal_setting config entry with
        // 2 passed as the default. Being static final, it does not pick up later changes to the
        // setting within the same process.
        decimalScale = ConfigStore.getIntOrDefault(2, "decimal_setting");
    }

    /** The decimal separator for the current locale. */
    public char decimalSeparator = '.';

    /** The flag for clearing the displayed text on the first button press. */
    public boolean clearOnNextKey = true;

    /** The yes/no dialog listener from the target fragment or the activity. */
    public YesNoDialogListener listener;

    /** The button listener. */
    public final NumpadButtonListener buttonListener = new NumpadButtonListener(this, 2);

    /**
     * Creates a new numpad dialog.
     *
     * @param number The optional amount to display as the initial number.
     * @param displayDecimals A flag indicating whether the numpad should display decimal separators.
     * @param hint The numpad field hint.
     * @param info The optional info text.
     */
    public static NumpadDialogFragment newInstance(MoneyAmount number, boolean displayDecimals, String hint, String info) {
        NumpadDialogFragment fragment = new NumpadDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_decimal", displayDecimals);
        if (number != null) {
            // The number is stored as a plain string at decimalScale digits and becomes the
            // initial display text. A null number leaves the display empty so that only the hint
            // shows.
            args.putString("number", number.setScale(decimalScale, 4).toPlainString());
        }
        if (hint != null) {
            args.putString("hint", hint);
        }
        if (info != null) {
            args.putString("info", info);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** Returns the current display text with '.' as the decimal separator. */
    public final String getDisplayText() {
        // The locale separator is turned back into '.', so with ',' as the separator a display of
        // "12,5" returns "12.5". A null display text is returned as null.
        String currentText = ViewUtil.getViewText(getView(), R.id.textDisplay);
        if (currentText != null) {
            currentText = currentText.replace(decimalSeparator, '.');
        }
        return currentText;
    }

    /**
     * Attaches the button listener to the buttons in a row.
     *
     * @param view The dialog view.
     * @param rowId The row identifier.
     * @param chars1 The text of the left button.
     * @param chars2 The text of the middle button.
     * @param chars3 The text of the right button.
     */
    public final void setRowButtons(View view, int rowId, String chars1, String chars2, String chars3) {
        View row = view.findViewById(rowId);

        Button button = row.findViewById(R.id.buttonLeft);
        button.setText(chars1);
        // All digit buttons and the fourth row share buttonListener, whose index 2 makes a click
        // append the button's own label, so the label set here is exactly what gets typed.
        button.setOnClickListener(buttonListener);

        button = row.findViewById(R.id.buttonMiddle);
        button.setText(chars2);
        button.setOnClickListener(buttonListener);

        button = row.findViewById(R.id.buttonRight);
        button.setText(chars3);
        button.setOnClickListener(buttonListener);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is preferred over the activity. If neither implements
        // YesNoDialogListener, Checks.fail is called with a message naming the activity, and
        // listener is not assigned.
        if((getTargetFragment() != null) && (getTargetFragment() instanceof YesNoDialogListener)) {
            listener = (YesNoDialogListener) getTargetFragment();
        } else if (activity instanceof YesNoDialogListener) {
            listener = (YesNoDialogListener) activity;
        } else {
            Checks.fail(activity, " must implement IDialogYesNoListenerCompat");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The separator comes from DecimalFormatSymbols for the default locale, so the character
        // shown, typed and replaced in getDisplayText follows the device locale.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        if (savedInstanceState != null) {
            // A recreated dialog shows text the user already typed, so the first key must extend
            // that text rather than wipe it.
            clearOnNextKey = false;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Without this, hardware keys would not reach onKey; on-screen buttons are wired
        // separately in onCreateView.
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup layout
        View view = inflater.inflate(R.layout.fragment_numpad, container);

        if (getArguments().containsKey("hint")) {
            TextView textDisplay = view.findViewById(R.id.textDisplay);
            textDisplay.setHint(getArguments().getString("hint"));
        }
        if (getArguments().containsKey("info")) {
            ViewUtil.setViewText(view, R.id.textInfo, getArguments().getString("info"));
            ViewUtil.setViewVisibility(view, R.id.textInfo, View.VISIBLE);
        } else {
            // Without an info argument, the info line takes no space in the layout.
            ViewUtil.setViewVisibility(view, R.id.textInfo, View.GONE);
        }

        setRowButtons(view, R.id.rowFirst, "1", "2", "3");
        setRowButtons(view, R.id.rowSecond, "4", "5", "6");
        setRowButtons(view, R.id.rowThird, "7", "8", "9");
        if (getArguments().getBoolean("show_decimal")) {
            // The fourth row's left button is blank. Pressing it appends an empty string, which
            // changes nothing unless clearOnNextKey is still set, in which case it clears the
            // preset number. The separator button only has a label when show_decimal is set.
            setRowButtons(view, R.id.rowFourth, "", "0", String.valueOf(decimalSeparator));
        } else {
            setRowButtons(view, R.id.rowFourth, "", "0", "");
        }

        Button button = view.findViewById(R.id.buttonOk);
        button.setOnClickListener(new NumpadButtonListener(this, 0));

        button = view.findViewById(R.id.buttonCancel);
        button.setOnClickListener(new NumpadButtonListener(this, 1));

        ImageButton imageButton = view.findViewById(R.id.buttonDelete);
        imageButton.setOnTouchListener(new RepeatTouchListener(this, 1));

        // set text
        if (savedInstanceState != null) {
            // Saved text takes precedence over the number argument, so a recreated dialog keeps
            // the user's input rather than going back to the preset.
            String text = savedInstanceState.getString("currentText");
            ViewUtil.setViewText(view, R.id.textDisplay, text);
        } else if (getArguments() != null && getArguments().containsKey("number")) {
            ViewUtil.setViewText(view, R.id.textDisplay, getArguments().getString("number"));
        }

        return view;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Any key event first wipes a preset number, including the ACTION_DOWN of a digit or a key
        // not handled below. The ACTION_UP that follows then appends to an empty display.
        if(clearOnNextKey) {
            clearOnNextKey = false;
            ViewUtil.setViewText(getView(), R.id.textDisplay, null);
        }

        if(event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0: {
                    appendKey("0");
                    return true;
                }
                case KeyEvent.KEYCODE_1: {
                    appendKey("1");
                    return true;
                }
                case KeyEvent.KEYCODE_2: {
                    appendKey("2");
                    return true;
                }
                case KeyEvent.KEYCODE_3: {
                    appendKey("3");
                    return true;
                }
                case KeyEvent.KEYCODE_4: {
                    appendKey("4");
                    return true;
                }
                case KeyEvent.KEYCODE_5: {
                    appendKey("5");
                    return true;
                }
                case KeyEvent.KEYCODE_6: {
                    appendKey("6");
                    return true;
                }
                case KeyEvent.KEYCODE_7: {
                    appendKey("7");
                    return true;
                }
                case KeyEvent.KEYCODE_8: {
                    appendKey("8");
                    return true;
                }
                case KeyEvent.KEYCODE_9: {
                    appendKey("9");
                    return true;
                }
                // Comma and period both type the locale separator, whichever character the locale
                // uses.
                case KeyEvent.KEYCODE_COMMA: {
                    appendKey(String.valueOf(decimalSeparator));
                    return true;
                }
                case KeyEvent.KEYCODE_PERIOD: {
                    appendKey(String.valueOf(decimalSeparator));
                    return true;
                }
                case KeyEvent.KEYCODE_DEL: {
                    String currentText = ViewUtil.getViewText(getView(), R.id.textDisplay);
                    // DEL removes the last character and plays a click. On an empty display it
                    // does nothing, but the key is still consumed.
                    if(!TextUtils.isEmpty(currentText)) {
                        currentText = currentText.substring(0, currentText.length() - 1);
                        ViewUtil.setViewText(getView(), R.id.textDisplay, currentText);
                        getView().playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    return true;
                }
            }
        }

        // ACTION_DOWN events and unhandled keys return false, leaving them to the dialog's default
        // handling.
        return false;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("deleteAll", clearOnNextKey);
        String currentText = ViewUtil.getViewText(getView(), R.id.textDisplay);
        // onCreateView restores the display from this currentText entry.
        outState.putString("currentText", currentText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends text to the numpad string.
     *
     * @param chars The decimal separator or a digit to append to the current display.
     */
    public final void appendText(String chars) {
        String decimalString = String.valueOf(decimalSeparator);
        String currentText = ViewUtil.getViewText(getView(), R.id.textDisplay);
        if (clearOnNextKey) {
            clearOnNextKey = false;
            // The first input replaces the display: with a preset of "5.00", pressing 7 shows "7",
            // not "5.007".
            currentText = null;
        }
        // Refuse a second separator and more decimals than the configured scale.
        boolean canAdd = currentText == null;
        canAdd = canAdd || (!decimalString.equals(chars) || !currentText.contains(decimalString));
        // With decimalScale 2, "12.3" has its separator at index 2 and 2 + 2 >= 4 holds, so "4"
        // gives "12.34". For "12.34", 2 + 2 >= 5 fails and any further character is refused. With
        // a scale of 0, nothing can follow the separator.
        canAdd = canAdd && (currentText == null || !currentText.contains(decimalString) ||
                currentText.indexOf(decimalString) + decimalScale >= currentText.length());
        if (canAdd) {
            currentText = (currentText == null ? "" : currentText) + chars;
            ViewUtil.setViewText(getView(), R.id.textDisplay, currentText);
        }
    }

    /**
     * Appends the pressed button character to the numpad.
     *
     * @param chars The character to append to the displayed number.
     */
    public final void appendKey(String chars) {
        // getView is null before the view is created or after it is destroyed, so the click sound
        // plays only when a view exists.
        if(getView() != null) {
            getView().playSoundEffect(SoundEffectConstants.CLICK);
        }
        // Hardware keys reach appendText through this method and so play a click; on-screen
        // buttons call appendText directly.
        appendText(chars);
    }
}
