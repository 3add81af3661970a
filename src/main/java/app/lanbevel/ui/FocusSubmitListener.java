/*
 * When a row's input loses focus, its widgets are handed to a CounterTypeSelector in mode 0, which
 * runs on the binder's executor rather than on the UI thread; gaining focus does nothing.
 */
package app.lanbevel.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class FocusSubmitListener implements View.OnFocusChangeListener {
    public final int index;
    public final Button actionButton;
    public final EditText inputField;
    public final LinearLayout container;
    public final Spinner typeSpinner;
    public final LanbeVelRowBinder presenter;

    public FocusSubmitListener(int index, Button actionButton, EditText inputField, LinearLayout container, Spinner typeSpinner, LanbeVelRowBinder presenter) {
        this.presenter = presenter;
        this.index = index;
        this.inputField = inputField;
        this.container = container;
        this.typeSpinner = typeSpinner;
        this.actionButton = actionButton;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The index and all four widgets are passed as they were at construction, so the selector
        // works on this listener's own row.
        if (!hasFocus) {
            LanbeVelRowBinder p = this.presenter;
            p.executor.submit(new CounterTypeSelector(p, index, inputField, container, typeSpinner, actionButton, 0));
        }
    }
}
