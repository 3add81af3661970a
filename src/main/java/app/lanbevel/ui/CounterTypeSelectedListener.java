/*
 * Listens for a counter type chosen in one year row's spinner and hands the choice to a kind 1
 * CounterRowUpdater on the binder's executor, which either stores the type or restores the stored
 * one. It keeps the row's widgets so that the updater and its follow-up runnables can reach them.
 */
package app.lanbevel.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.concurrent.Future;

import app.enums.LanbeVelType;

public final class CounterTypeSelectedListener implements AdapterView.OnItemSelectedListener {
	public final LanbeVelRowBinder holder;
	public final int year;
	public final Spinner typeSpinner;
	public final LinearLayout layout;
	public final EditText startNumberField;
	public final Button button;

	public CounterTypeSelectedListener(int year, Button button, EditText startNumberField, LinearLayout layout,
	                  Spinner typeSpinner, LanbeVelRowBinder holder) {
		this.holder = holder;
		this.year = year;
		this.typeSpinner = typeSpinner;
		this.layout = layout;
		this.startNumberField = startNumberField;
		this.button = button;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent,
	                                 View view, int position, long id) {
		// Each selection submits one job, and its Future is added to the binder's items.
		LanbeVelType type_ = (LanbeVelType) parent.getItemAtPosition(position);
		LanbeVelRowBinder rowBinder = holder;
		CounterRowUpdater updater = new CounterRowUpdater(year, button, startNumberField, layout, typeSpinner, type_, this);
		Future task = rowBinder.executor.submit(updater);
		rowBinder.items.add(task);

	}

	/**
	 * Nothing is saved when the selection is cleared.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
