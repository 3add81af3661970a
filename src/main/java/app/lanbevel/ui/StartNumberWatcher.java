/*
 * Watches one year row's start-number field. After every edit it submits a kind 0 DelayedValidator
 * to the binder's executor, which leads to a debounced save of that year's number. Only
 * afterTextChanged acts; the other two callbacks are empty.
 */
package app.lanbevel.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class StartNumberWatcher implements TextWatcher {
    public final LanbeVelRowBinder holder;
    public final int year;
    public final EditText startNumberField;
    public final LinearLayout layout;
    public final Spinner typeSpinner;
    public final Button button;

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = year;
        DelayedValidator debounceRunnable = new DelayedValidator(this, i, startNumberField, layout, typeSpinner, button,0);
        // Each keystroke submits a new job, and the 400 ms delay in DelayedValidator collapses a
        // burst of edits into one save.
        holder.executor.submit(debounceRunnable);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public StartNumberWatcher(int year, Button button, EditText startNumberField, LinearLayout layout,
                   Spinner typeSpinner,LanbeVelRowBinder lanbeVelRowBinder) {
        holder = lanbeVelRowBinder;
        this.year = year;
        this.startNumberField = startNumberField;
        this.layout = layout;
        this.typeSpinner = typeSpinner;
        this.button = button;
    }
}
