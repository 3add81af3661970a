/*
 * Builds one view per fiscal year counter and wires its controls to listeners that each receive
 * the counter id and this binder. addRow inflates the row, fills the year text, type spinner and
 * start-number field from the LanbeVelYearRow, and lets the view model load stored settings into
 * the controls. It then attaches the listeners and appends the row to the container. The binder's
 * activity, handler, executor, items and view model reach those listeners through the binder
 * itself; rows and rowsById start empty, and addRow does not change them.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.enums.LanbeVelType;
import app.receiver.FinishInvoiceViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import si.a1.blagajna.R;

/**
 * Creates and binds the per-year fiscal counter rows.
 *
 * <p>Each year row contains: year label, counter-type spinner, start-number field,
 * and a delete button. The start-number field is only visible for
 * {@link LanbeVelType#START_NUMBER}.</p>
 *
 * @see LanbeVelYearRow
 */
public final class LanbeVelRowBinder {

	public final Activity activity;
	public final Fragment fragment;
	public final View rootView;
	public final Handler handler;
	public final ExecutorService executor;
	public final List items;
	public final FinishInvoiceViewModel controller;

	public LanbeVelRowBinder(Activity activity,
	                       Fragment fragment,
	                       View rootView,
	                       Handler handler,
	                       ExecutorService executor,
	                       List items,
	                       FinishInvoiceViewModel controller) {

		this.activity = activity;
		this.fragment = fragment;
		this.rootView = rootView;
		this.handler = handler;
		this.executor = executor;
		this.items = items;
		this.controller = controller;
	}

	public final ArrayList rows = new ArrayList();

	public final HashMap rowsById = new HashMap();

	/**
	 * Inflates a row for a single fiscal year, binds its listeners and appends it
	 * to {@code mainLinearLayout}.
	 *
	 * @param mainLinearLayout container to which the created row view is added
	 * @param row                      data holder describing the counter for a specific year
	 */
	public final void addRow(ViewGroup mainLinearLayout, LanbeVelYearRow row) {

		Activity activity = this.activity;
		LayoutInflater inflater = LayoutInflater.from(activity);

		LinearLayout container = (LinearLayout) inflater
				.inflate(R.layout.item_fiscal_counter_year_row, mainLinearLayout, false);

		TextView yearTextView = (TextView) container
				.findViewById(R.id.fiscal_counter_year_text);

		Spinner typeSpinner = (Spinner) container
				.findViewById(R.id.fiscal_counter_year_type_spinner);

		EditText startNumberEditText = (EditText) container
				.findViewById(R.id.fiscal_counter_year_start_number);

		Button deleteButton = (Button) container
				.findViewById(R.id.fiscal_counter_year_delete_btn);

		// The counter id is used both as the year shown in the label and as the tag of the
		// start-number field.
		int counterId = row.counterId;

		yearTextView.setText(String.valueOf(counterId));

		startNumberEditText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(10)
		});

		// Tagging the field with the boxed counter id lets any code that holds only this view find
		// its year.
		startNumberEditText.setTag(Integer.valueOf(counterId));

		// Spinner positions follow the order of LanbeVelType.values(), and the index search below
		// relies on that.
		ArrayAdapter adapter = new CounterTypeAdapter(this, activity, LanbeVelType.values());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);

		LanbeVelType rowType = row.type;
		FinishInvoiceViewModel controller = this.controller;
		// A null or unmatched type falls back to index 0, the first LanbeVelType constant.
		int spinnerIndex = 0;
		if (rowType != null) {

			LanbeVelType[] spinnerValues = LanbeVelType.values();

			// Linear search for the row's type; for example, a type at position 2 of values()
			// selects spinner item 2.
			for (int i = 0; i < spinnerValues.length; i++) {

				if (spinnerValues[i] == rowType) {

					spinnerIndex = i;
					break;
				}
			}
		}

		// The selection is set before any listener is attached to the spinner.
		typeSpinner.setSelection(spinnerIndex);

		if (rowType == LanbeVelType.START_NUMBER) {

			// A START_NUMBER row with no stored number still shows the field, left empty.
			Long startNumber = row.startNumber;

			if (startNumber != null) {

				startNumberEditText
						.setText(String.valueOf(startNumber));
			}

			startNumberEditText.setVisibility(View.VISIBLE);

		} else {

			startNumberEditText.setVisibility(View.GONE);
		}

		// The view model gets the controls after the row's own values are applied and before any
		// listener is attached.
		controller.loadCounterSettings(counterId, typeSpinner, startNumberEditText, deleteButton);

		// The three input listeners receive the same counter id and controls, so a type change,
		// focus loss and text edits all act on this one row.
		typeSpinner.setOnItemSelectedListener(new CounterTypeSelectedListener(counterId, deleteButton, startNumberEditText, container, typeSpinner, this));

		startNumberEditText.setOnFocusChangeListener(new FocusSubmitListener(counterId, deleteButton, startNumberEditText, container, typeSpinner, this));

		startNumberEditText.addTextChangedListener(new StartNumberWatcher(counterId, deleteButton, startNumberEditText, container, typeSpinner, this));

		// The delete listener receives both the parent layout and this row's view.
		deleteButton.setOnClickListener(new YearRowClickListener(this, counterId, mainLinearLayout, container));

		// The row is added to the parent only after it is fully bound.
		mainLinearLayout.addView(container);
	}
}
