/*
 * Hosts the fiscal counter settings screen. onCreateView wires a FinishInvoiceViewModel to the
 * inflated layout, the host activity and a LanbeVelRowBinder for the per-year rows, then starts an
 * InitialLoader on the view model's executor. onPause reads the checked radio button, the global
 * start number and each year row back out of the views into a PrinterSession and submits it as a
 * save job. Background jobs are collected in the view model's shared futures list. onDestroyView
 * first removes handler callbacks still queued for delayed saves, then cancels every listed job
 * except the most recent save.
 */
package app.lanbevel.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import si.a1.blagajna.R;
import app.navigation.HeaderHelpFragment;
import app.receiver.FinishInvoiceViewModel;
import app.print.PrinterSession;
import app.enums.LanbeVelType;
import app.task.TaskRunnable;
import app.tasks.DelayedRunnable;

public class ConfigFiskalCounterFragment extends HeaderHelpFragment {

	/**
	 * Created anew in each onCreateView; CounterRowUpdater reaches this field through the fragment
	 * to reload a row after a start-number save.
	 */
	public FinishInvoiceViewModel presenter;

	/**
	 * Future of the last save submitted by onPause; onDestroyView skips cancelling it so the
	 * values read from the views can still be written. It is null until the first pause.
	 */
	private Future pendingSave;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_config_fiskal_counter_detail, container, false);
		applyNavigationBarPadding(inflate);
		presenter = new FinishInvoiceViewModel();
		// The same list is used here for the loader job and is also handed to the row binder.
		CopyOnWriteArrayList<Future> futures = (CopyOnWriteArrayList<Future>) presenter.futures;
		// The view model's loosely typed fields are filled with the root view, this fragment and
		// the host activity, and they are cast back to those types when read, as in onPause.
		presenter.invoice = inflate;
		presenter.activity = this;
		presenter.insurance = getActivity();
		View yearsSectionRoot = ((View) presenter.invoice).findViewById(R.id.fiscal_counter_years_section);
		// Rows bind to the years section when the layout has one; otherwise the whole root is
		// used, so a binder is still created without that section.
		View boundView = (yearsSectionRoot != null) ? yearsSectionRoot : (View) presenter.invoice;
		presenter.pending = new LanbeVelRowBinder((FragmentActivity) presenter.insurance, (ConfigFiskalCounterFragment) presenter.activity, boundView, (Handler) presenter.helper, (ExecutorService) presenter.executor, futures,presenter);
		// Kind 0 of InitialLoader reads the stored year settings off the main thread and posts
		// them back through the view model's handler.
		Future submit = ((ExecutorService) presenter.executor).submit(new InitialLoader(presenter, 0));
		futures.add(submit);
        return inflate;
    }

	@Override
	public final void onDestroyView() {
		// presenter is null if onCreateView never ran, and then only the superclass teardown
		// happens.
		if (presenter != null) {
			CopyOnWriteArrayList<Future> futures = (CopyOnWriteArrayList<Future>) presenter.futures;
			// A delayed runnable kept in adapter is taken off the handler queue first, so it does
			// not fire against the view being destroyed.
			DelayedRunnable delayedRunnable = (DelayedRunnable) presenter.adapter;
			if (delayedRunnable != null) {
				((Handler) presenter.helper).removeCallbacks(delayedRunnable);
				presenter.adapter = null;
			}
			LanbeVelRowBinder lanbeVelRowBinder = (LanbeVelRowBinder) presenter.pending;
			if (lanbeVelRowBinder != null) {
				// rowsById maps a year to its pending debounced save (see DelayedValidator); each
				// one is removed from the handler and the map is emptied, so no delayed save runs
				// against dead row views.
				HashMap<Integer, Runnable> rowsById = lanbeVelRowBinder.rowsById;
				for (Runnable r : rowsById.values()) {
					lanbeVelRowBinder.handler.removeCallbacks(r);
				}
				rowsById.clear();
			}
			for (Future job : futures) {
				// Cancels with interruption. Jobs that have already finished are not affected, and
				// the latest save from onPause is left to complete.
				if (job != pendingSave) {
					job.cancel(true);
				}
			}
			// Clearing lets a recreated view start from an empty list; the spared save keeps
			// running because cancel was never called on it.
			futures.clear();
		}
		super.onDestroyView();
	}


	@Override
	public final void onPause() {
		super.onPause();
		FinishInvoiceViewModel finishInvoiceViewModel = presenter;

		if (finishInvoiceViewModel != null) {
			// Stays null when the root view is gone, and then no save is submitted.
			PrinterSession printerSession = null;

			View view = (View) finishInvoiceViewModel.invoice;
			if (view != null) {
				printerSession = new PrinterSession(28);
				RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fiscal_counter_type_group);
				if (radioGroup != null) {
					int checkedId = radioGroup.getCheckedRadioButtonId();
					// YEARLY is the default for any checked id other than the two below, including
					// -1 when no button is checked.
					printerSession.primary = LanbeVelType.YEARLY;
					if (checkedId == R.id.radio_fiscal_counter_continue) {
						printerSession.primary = LanbeVelType.CONTINUE;
					} else {
						if (checkedId == R.id.radio_fiscal_counter_start_number) printerSession.primary = LanbeVelType.START_NUMBER;
					};
				}

				EditText editText = (EditText) view.findViewById(R.id.fiscal_counter_start_number);
				if (editText != null) {
					// A hidden start-number field is ignored, so secondary stays unset unless the
					// field is visible and holds a parsable long; a bad value is logged and
					// skipped.
					if (editText.getVisibility() == View.VISIBLE) {
						String valueStr = editText.getText().toString();
						if (!TextUtils.isEmpty(valueStr)) {
							try {
								long parsed = Long.parseLong(valueStr);
								printerSession.secondary = Long.valueOf(parsed);
							} catch (NumberFormatException e) {
								Log.w("ConfigFiskalCounter", "parse defaultYearStartNumber", e);
							}
						}
					}
				}
				ViewGroup countRow = (ViewGroup) view.findViewById(R.id.fiscal_counter_years_container);
				if (countRow != null) {
					// Each child group with a positive parsed year adds one entry: a row whose
					// year text parses to Y, with START_NUMBER selected and " 100 " in a visible
					// field, adds (Y, START_NUMBER, 100) after trimming, while any other type adds
					// (Y, type, null).
					for (int i = 0; i < countRow.getChildCount(); i++) {
						View countItemView = countRow.getChildAt(i);
						if (countItemView instanceof ViewGroup) {
							int year = -1;
							LanbeVelType counterType = null;
							Long startNumber = null;
							ViewGroup yearView = (ViewGroup) countItemView;
							TextView textView = (TextView) yearView.findViewById(R.id.fiscal_counter_year_text);
							Spinner spinner = (Spinner) yearView.findViewById(R.id.fiscal_counter_year_type_spinner);
							EditText startNumber_ = (EditText) yearView.findViewById(R.id.fiscal_counter_year_start_number);
							if (textView != null && spinner != null) {
								try {
									String yearStr = textView.getText().toString();
									year = Integer.parseInt(yearStr);
								} catch (NumberFormatException e) {
									Log.w("ConfigFiskalCounter", "parse year from row", e);
								}
								// year stays -1 when its text fails to parse, so that row adds
								// nothing.
								if (year > 0) {
									counterType = (LanbeVelType) spinner.getSelectedItem();
									if ((counterType == LanbeVelType.START_NUMBER)
											&& (startNumber_ != null)
											&& (startNumber_.getVisibility() == View.VISIBLE)) {
										String numStr = startNumber_.getText().toString();
										if (!TextUtils.isEmpty(numStr)) {
											try {
												String trimmed = numStr.trim();
												long n = Long.parseLong(trimmed);
												startNumber = Long.valueOf(n);
											} catch (NumberFormatException e) {
												Log.w("ConfigFiskalCounter", "parse startNumber from row", e);
											}
										}
									} else {
										startNumber = null;
									}
									LanbeVelYearEntry LanbeVelYearEntry =
											new LanbeVelYearEntry(year, counterType, startNumber);
                                    ((ArrayList) printerSession.tertiary).add(LanbeVelYearEntry);
								}
							}
						}
					}
				}
			}
			// The job goes into the shared futures list, but the latest save is left running when
			// the view is destroyed.
			if (printerSession != null) {
				TaskRunnable taskRunnable = new TaskRunnable(13, finishInvoiceViewModel, printerSession);
				Future submittedJob = ((ExecutorService) finishInvoiceViewModel.executor).submit(taskRunnable);
				// Each pause overwrites this, so only the newest save is spared; earlier saves
				// still in the list can be cancelled.
				pendingSave = submittedJob;
				((CopyOnWriteArrayList<Future>) finishInvoiceViewModel.futures).add(submittedJob);
			}
		}
	}
}
