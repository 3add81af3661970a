/*
 * A Runnable with three kinds for a year row's type and start number. Kind 0 runs on the executor
 * and posts kind 1 to the handler only if the year has no fiscal data yet. Kind 1 cancels any
 * debounced save queued for that year in rowsById and then saves the row's start number at once
 * through the view model. Kind 2 moves the spinner to a given LanbeVelType and reloads the row
 * settings.
 */
package app.lanbevel.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;

import app.config.FiscalConfig;
import app.enums.LanbeVelType;
import app.receiver.FinishInvoiceViewModel;

public final class CounterTypeSelector implements Runnable {
    public final int kind;
    /**
     * The LanbeVelRowBinder for kinds 0 and 1, or the CounterTypeSelectedListener for kind 2.
     */
    public final Object holder;
    public final Spinner typeSpinner;
    /**
     * The row LinearLayout for kinds 0 and 1, or the LanbeVelType to select for kind 2.
     */
    public final Object counterType;
    public final int year;
    public final EditText startNumberField;
    public final Button button;

    @Override
    public final void run() {
        switch (kind) {
            case 0:


                LanbeVelRowBinder lanbeVelRowBinder = (LanbeVelRowBinder) holder;
                LinearLayout linearLayout = (LinearLayout) this.counterType;
                int year = this.year;
                // Years that already have fiscal data are left untouched, and nothing is posted.
                if (!FiscalConfig.hasFiscalYearData(year)) lanbeVelRowBinder.handler.post(new CounterTypeSelector(lanbeVelRowBinder, year, startNumberField, linearLayout, this.typeSpinner, button, 1));
                return;
            case 1:


                LanbeVelRowBinder lanbeVelRowBinder1 = (LanbeVelRowBinder) holder;
                LinearLayout year_ = (LinearLayout) this.counterType;
                HashMap<Integer, Runnable> rowsById = lanbeVelRowBinder1.rowsById;
                int key = this.year;
                // Removing the queued DelayedValidator first means the immediate save is not
                // followed by a second one from the debounce timer.
                Runnable pending = rowsById.remove(Integer.valueOf(key));
                if (pending != null) lanbeVelRowBinder1.handler.removeCallbacks(pending);
                lanbeVelRowBinder1.controller.saveLanbeVelNumber(key, startNumberField, year_, this.typeSpinner, button);
                return;
            default:


                CounterTypeSelectedListener counterTypeSelectedListener = (CounterTypeSelectedListener) holder;
                LanbeVelType value = (LanbeVelType) this.counterType;
                FinishInvoiceViewModel finishInvoiceViewModel = counterTypeSelectedListener.holder.controller;

                LanbeVelType[] values = LanbeVelType.values();
                int selIdx = 0;
                // A linear search over values() gives the index; for a null or unmatched type,
                // selIdx stays 0 and the first entry is selected.
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == value) { selIdx = i; break; }
                }
                typeSpinner.setSelection(selIdx);
                finishInvoiceViewModel.loadCounterSettings(this.year, this.typeSpinner, startNumberField, button);
                return;
        }
    }

    public CounterTypeSelector(LanbeVelRowBinder lanbeVelRowBinder,
                               int year,
                               EditText startNumberField, LinearLayout year_,
                               Spinner typeSpinner, Button button, int kind) {
        // The caller picks the kind; kind 0 builds its kind 1 follow-up with this same
        // constructor.
        this.kind = kind;
        this.holder = lanbeVelRowBinder;
        this.year = year;
        this.startNumberField = startNumberField;
        this.counterType = year_;
        this.typeSpinner = typeSpinner;
        this.button = button;
    }

    public CounterTypeSelector(int year, Button button, EditText startNumberField, LinearLayout linearLayout, Spinner typeSpinner, LanbeVelType type,CounterTypeSelectedListener counterTypeSelectedListener) {
        this.kind = 2;
        this.holder = counterTypeSelectedListener;
        this.typeSpinner = typeSpinner;
        this.counterType = type;
        this.year = year;
        this.startNumberField = startNumberField;
        this.button = button;
    }
}
