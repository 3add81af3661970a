/*
 * Reacts to a change in the fiscal counter type radio group. It maps the checked id to a
 * LanbeVelType, updates the layout through the view model, then starts a LanbeVelTask on the view
 * model's executor and adds its Future to the view model's list. The view model's untyped fields
 * are cast to the activity, root view, executor and future list that the task needs, so they must
 * hold those types.
 */
package app.lanbevel.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import app.enums.LanbeVelType;
import app.receiver.FinishInvoiceViewModel;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import si.a1.blagajna.R;

public final class FiscalTypeListener implements RadioGroup.OnCheckedChangeListener {
	public final FinishInvoiceViewModel controller;

	public final RadioButton yearlyFiscalSelection;
	public final RadioButton resetFiscalSelection;
	public final RadioButton startNumberFiscalSelection;

	public FiscalTypeListener(FinishInvoiceViewModel controller,
	                   RadioButton yearlyRadio,
	                   RadioButton continueRadio,
	                   RadioButton startRadio) {
		this.controller = controller;
		this.yearlyFiscalSelection = yearlyRadio;
		this.resetFiscalSelection = continueRadio;
		this.startNumberFiscalSelection = startRadio;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Any id other than continue or start number maps to YEARLY, including -1, which the group
		// reports when it is cleared.
		LanbeVelType currentFiscalType =
				checkedId == R.id.radio_fiscal_counter_continue ?
						LanbeVelType.CONTINUE :
						checkedId == R.id.radio_fiscal_counter_start_number ?
								LanbeVelType.START_NUMBER :
								LanbeVelType.YEARLY;

		// Only START_NUMBER switches the layout to its start-number form; this runs at once,
		// before the background task.
		controller.updateLanbeVelLayout(currentFiscalType == LanbeVelType.START_NUMBER, null, null);

		FragmentActivity activity = (FragmentActivity) controller.insurance;
		View rootView = (View) controller.invoice;
		ExecutorService bg = (ExecutorService) controller.executor;
		LanbeVelTask task = new LanbeVelTask(this, currentFiscalType, activity, rootView,
				yearlyFiscalSelection, resetFiscalSelection, startNumberFiscalSelection);
		Future future = bg.submit(task);
		((CopyOnWriteArrayList) controller.futures).add(future);
	}
}
