/*
 * A Runnable posted to the view model's handler that enables or disables counter-setting controls.
 * Kind 0 works on the global radio buttons and start-number field, and kind 1 works on one year
 * row's spinner, field and button. Each constructor fixes the kind. In both kinds the flag passed
 * as hasData is inverted: when it is true the controls are disabled, and when it is false they are
 * enabled.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import si.a1.blagajna.R;
import app.receiver.FinishInvoiceViewModel;

public final class ControlsEnabler implements Runnable {
    /**
     * 0 from the screen-wide constructor and 1 from the row constructor; run switches on it.
     */
    public final int kind;
    /**
     * Holds the FinishInvoiceViewModel for kind 0 or the row Spinner for kind 1.
     */
    public final Object target;
    public final View view;
    /**
     * KeyEvent.Callback covers both values stored here: the Activity for kind 0 and the row Button
     * for kind 1.
     */
    public final KeyEvent.Callback activity;
    public final boolean enabled;

    @Override
    public final void run() {
        switch (kind) {
            case 0:

                FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel) target;
                Activity activity_ = (Activity) this.activity;
                View root = this.view;
                // All work is skipped once the activity is finishing or the root view is gone,
                // because this runs later on the handler.
                if ((root != null) && (activity_ != null) && !activity_.isFinishing()) {
                    RadioButton yearlyRadio_ = root
                            .findViewById(R.id.radio_fiscal_counter_yearly);
                    RadioButton continueRadio_ = root
                            .findViewById(R.id.radio_fiscal_counter_continue);
                    RadioButton startNumberRadio_ = root
                            .findViewById(R.id.radio_fiscal_counter_start_number);
                    EditText startNumberEdit_ = root
                            .findViewById(R.id.fiscal_counter_start_number);
                    final boolean enabled_ = this.enabled;

                    if (yearlyRadio_ != null)
                        yearlyRadio_.setEnabled(!enabled_);
                    if (continueRadio_ != null)
                        continueRadio_.setEnabled(!enabled_);
                    if (startNumberRadio_ != null)
                        startNumberRadio_.setEnabled(!enabled_);

                    if (startNumberEdit_ != null)
                        startNumberEdit_.setEnabled(!enabled_);

                    // refreshItems runs only on the path where the controls were updated.
                    finishInvoiceViewModel.refreshItems();
                }
                return;
            default:
                // Any kind other than 0 is handled as a row update.
                Spinner typeSpinner_ = (Spinner) target;
                EditText editText = (EditText) this.view;
                Button button = (Button) this.activity;

                boolean enabled_ = this.enabled;

                if (typeSpinner_ != null) typeSpinner_.setEnabled(!enabled_);
                if (editText != null) editText.setEnabled(!enabled_);
                if (button != null) {
                    button.setEnabled(!enabled_);
                    // Alpha follows the flag: 0.5 when the row is locked and 1.0 otherwise.
                    button.setAlpha(enabled_ ? 0.5f : 1.0f);
                }
        }
    }

    public ControlsEnabler(FinishInvoiceViewModel finishInvoiceViewModel, View view, Activity activity, boolean hasData) {
        this.kind = 0;
        this.target = finishInvoiceViewModel;
        this.view = view;
        this.activity = activity;
        this.enabled = hasData;
    }

    public ControlsEnabler(Spinner typeSpinner, boolean hasData, EditText editText, Button button) {
        this.kind = 1;
        this.target = typeSpinner;
        this.enabled = hasData;
        this.view = editText;
        this.activity = button;
    }
}
