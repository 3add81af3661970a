/*
 * Two-step task that settles the counter type of one fixed fiscal year after the user picks a
 * type. Step 0 is built by FiscalTypeListener and runs on a background executor. It either reads
 * the year's stored type or stores the chosen type, creating that year's counters for START_NUMBER
 * and CONTINUE, and wraps the outcome in a YearCounterState. It then posts a step-1 copy of itself
 * through the view model's Handler, and that copy applies the state to the radio buttons and
 * start-number field while the activity is alive. The constructor used decides the step and the
 * payload type.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;

import app.config.FiscalConfig;
import app.enums.LanbeVelType;
import app.fiscal2.CloudJsonException;
import app.fiscal2.NumberCounter;

import si.a1.blagajna.R;

public final class LanbeVelTask implements Runnable {

	public final FiscalTypeListener owner;
	public final Activity activity;
	public final View rootView;

	/**
	 * Holds the chosen LanbeVelType in step 0 and a YearCounterState in step 1.
	 */
	public final Object payload;

	// Radio buttons
	public final RadioButton yearlyFiscalSelection;
	public final RadioButton resetFiscalSelection;
	public final RadioButton startNumberFiscalSelection;

	public final int step;


	public LanbeVelTask(FiscalTypeListener parent,
	                  LanbeVelType currentFiscalType,
	                  FragmentActivity activity,
	                  View rootView,
	                  RadioButton yearlyRadio,
	                  RadioButton continueRadio,
	                  RadioButton startRadio)
	{
		this.step = 0;
		this.owner = parent;
		this.payload = currentFiscalType;
		this.activity = activity;
		this.rootView = rootView;
		this.yearlyFiscalSelection = yearlyRadio;
		this.resetFiscalSelection = continueRadio;
		this.startNumberFiscalSelection = startRadio;
	}

	public LanbeVelTask(FiscalTypeListener owner,
	                          Activity activity,
	                          View rootView,
	                          com.bumptech.glide.manager.YearCounterState payload,
	                          RadioButton yearlyFiscalSelection,
	                          RadioButton resetFiscalSelection,
	                          RadioButton startNumberFiscalSelection) {
		this.step = 1;
		this.owner = owner;
		this.activity = activity;
		this.rootView = rootView;
		this.payload = payload;
		this.yearlyFiscalSelection = yearlyFiscalSelection;
		this.resetFiscalSelection = resetFiscalSelection;
		this.startNumberFiscalSelection = startNumberFiscalSelection;
	}

	@Override
	public final void run() {

		switch (step) {
			case 0: {
				LanbeVelType currentFiscalType = (LanbeVelType) payload;
				com.bumptech.glide.manager.YearCounterState prefetch;
				final int targetYear = 2026;
				// Existing year data wins: the user's pick is not stored, and the stored type is
				// sent back so that step 1 checks its radio button.
				if (FiscalConfig.hasFiscalYearData(targetYear)) {
					LanbeVelType existingType = FiscalConfig.getLanbeVelType(targetYear);
					prefetch = new com.bumptech.glide.manager.YearCounterState(true, existingType, null, 3);
				} else {
					FiscalConfig.setLanbeVelType(targetYear, currentFiscalType);
					// Only START_NUMBER and CONTINUE create year counters; YEARLY only stores the
					// type.
					if (currentFiscalType == LanbeVelType.START_NUMBER || currentFiscalType == LanbeVelType.CONTINUE) {
						try {
							NumberCounter.initYearCounters(targetYear);
						} catch (CloudJsonException e) {
							// A failure to create counters is logged and the task goes on, so a
							// state is still posted.
							Log.w("ConfigFiskalCounter", "initializeAllCountersForYear default", e);
						}
					}
					// Read again after the write; in step 1 the result decides whether the
					// controls stay enabled.
					boolean hasYearData = FiscalConfig.hasFiscalYearData(targetYear);
					// The state from either branch is handed to a new step-1 task, posted through
					// the view model's Handler so the UI work runs on that Handler's thread.
					prefetch = new com.bumptech.glide.manager.YearCounterState(false, null, hasYearData, 3);
				}
				((Handler) owner.controller.helper).post(new LanbeVelTask(owner, activity, rootView, prefetch,
						yearlyFiscalSelection, resetFiscalSelection, startNumberFiscalSelection));
				break;
			}
			default: {
				com.bumptech.glide.manager.YearCounterState state = (com.bumptech.glide.manager.YearCounterState) payload;
				// The UI is touched only while the activity is not finishing and a root view
				// exists; otherwise the result is dropped.
				if (activity != null && !activity.isFinishing() && rootView != null) {
					if (state.hasYearData) {
						LanbeVelType existingType = (LanbeVelType) state.counterType;
						// Only the three known types check a button; any other value leaves the
						// group as it is.
						if (existingType == LanbeVelType.YEARLY) {
							yearlyFiscalSelection.setChecked(true);
						} else if (existingType == LanbeVelType.CONTINUE) {
							resetFiscalSelection.setChecked(true);
						} else if (existingType == LanbeVelType.START_NUMBER) {
							startNumberFiscalSelection.setChecked(true);
						}
					} else {
						// Boolean.TRUE.equals treats null as false, so a missing flag keeps the
						// controls enabled.
						boolean hasYearData = Boolean.TRUE.equals(state.startOrHasData);
						// For example, a CONTINUE pick that created year data gives hasYearData
						// true and enabled false, which disables all three radios and the
						// start-number field.
						boolean enabled = !hasYearData;
						yearlyFiscalSelection.setEnabled(enabled);
						resetFiscalSelection.setEnabled(enabled);
						startNumberFiscalSelection.setEnabled(enabled);
						EditText startNumberField = (EditText) rootView.findViewById(R.id.fiscal_counter_start_number);
						// The start-number field may be absent from this root view, hence the null
						// check.
						if (startNumberField != null) {
							startNumberField.setEnabled(enabled);
						}
						// The view model's items are refreshed only in the case where the type was
						// newly stored.
						owner.controller.refreshItems();
					}
				}
			}
		}
	}
}
