/*
 * Debounces saves of a year row's start number in three steps. Kind 0 runs on the executor and
 * continues only when the year has no fiscal data. Kind 1 runs on the handler and replaces any
 * timer queued for that year in rowsById with a new kind 2 posted 400 ms later. Kind 2 removes its
 * entry and saves through the view model. Two edits 100 ms apart therefore give a single save
 * about 400 ms after the second edit.
 */
package app.lanbevel.ui;

import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;

import app.config.FiscalConfig;

public final class DelayedValidator implements Runnable {
    public final int kind;
    public final StartNumberWatcher watcher;
    public final int year;
    public final EditText startNumberField;
    public final LinearLayout layout;
    public final Spinner typeSpinner;
    public final Button button;

    @Override
    public final void run() {
        switch (kind) {
			case 0:
				int year_ = year;
				// A year with existing fiscal data gets no save at all.
				if (!FiscalConfig.hasFiscalYearData(year_)) watcher.holder.handler.post(new DelayedValidator(watcher, year_, startNumberField, layout, typeSpinner, button, 1));
				return;
			case 1:
				// restart the pending delayed save for this year
				final LanbeVelRowBinder lanbeVelRowBinder = watcher.holder;
				HashMap<Integer, Runnable> rowsById = lanbeVelRowBinder.rowsById;
				Handler handler = lanbeVelRowBinder.handler;
				int key = year;
				Runnable pending = rowsById.remove(Integer.valueOf(key));
				if (pending != null) handler.removeCallbacks(pending);
				Runnable timer = new DelayedValidator(watcher, key, startNumberField, layout, typeSpinner, button, 2);
				// rowsById holds at most one timer per year; onDestroyView and CounterTypeSelector
				// look it up there to cancel it.
				rowsById.put(key, timer);
				handler.postDelayed(timer, 400L);
				return;
			default:
				LanbeVelRowBinder rowBinder = watcher.holder;
				HashMap<Integer, Runnable> rowsById_ = rowBinder.rowsById;
				int key_ = year;
				// The entry is dropped before saving, so the map no longer points to a timer that
				// has already run.
				rowsById_.remove(Integer.valueOf(key_));
				rowBinder.controller.saveLanbeVelNumber(key_, startNumberField, layout, typeSpinner, button);
		}
    }

    public DelayedValidator(StartNumberWatcher startNumberWatcher, int year, EditText startNumberField, LinearLayout linearLayout, Spinner spinner, Button button, int kind) {
        this.kind = kind;
        this.watcher = startNumberWatcher;
        this.year = year;
        this.startNumberField =  startNumberField;
        this.layout = linearLayout;
        this.typeSpinner = spinner;
        this.button = button;
    }
}
