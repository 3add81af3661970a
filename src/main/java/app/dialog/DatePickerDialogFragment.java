/*
 * Wraps a platform DatePickerDialog in a DialogFragment. The starting date travels in the argument
 * bundle as epoch milliseconds, and the min and max bounds live in fields that go into the saved
 * state and are read back when the dialog is rebuilt. onAttach picks the date-set listener, taking
 * the target fragment first and then the activity, and onCreateDialog combines all of these into
 * the picker. The listener is cleared again on detach.
 */
package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import app.checks.Checks;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment
{
	public DatePickerDialog.OnDateSetListener dateSetListener;

	public Date minDate;

	public Date maxDate;

	public static DatePickerDialogFragment newInstance(final Date date, final Fragment targetFragment)
	{
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();

		Bundle args = new Bundle();

		// With no date the key is left out, and onCreateDialog then falls back to the current
		// time.
		if (date != null)
			args.putLong("date", date.getTime());

		fragment.setArguments(args);

		// A target fragment, when given, is preferred over the activity as the date-set listener
		// in onAttach.
		if (targetFragment != null)
			fragment.setTargetFragment(targetFragment, 0);

		return fragment;
	}

	public void setMinDate(Date minDate)
	{
		this.minDate = minDate;

		// Before the dialog exists the bound is only stored, and onCreateDialog applies it; after
		// that it is pushed straight into the picker.
		if (getDialog() != null)
			((DatePickerDialog) getDialog()).getDatePicker().setMinDate(minDate.getTime());
	}

	public void setMaxDate(Date maxDate)
	{
		this.maxDate = maxDate;

		if (getDialog() != null)
			((DatePickerDialog) getDialog()).getDatePicker().setMaxDate(maxDate.getTime());
	}

	@Override
	public void onAttach(@NonNull Activity activity)
	{
		super.onAttach(activity);

		// The target fragment wins over the activity; when neither implements the interface, the
		// failure goes to Checks.failMissingInterface.
		if (getTargetFragment() instanceof DatePickerDialog.OnDateSetListener)
			dateSetListener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
		else if (activity instanceof DatePickerDialog.OnDateSetListener)
			dateSetListener = (DatePickerDialog.OnDateSetListener) activity;
		else
			Checks.failMissingInterface(activity, " must implement OnDateSetListener");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = Calendar.getInstance();

		// The Calendar starts at now and is only overwritten when newInstance stored a date.
		if (getArguments().containsKey("date"))
			c.setTimeInMillis(getArguments().getLong("date"));

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		// The picker view reaches onDateSet, so its tag lets a listener shared by several pickers
		// tell them apart.
		datePickerDialog.getDatePicker().setTag(getTag());
		datePickerDialog.getDatePicker().setCalendarViewShown(false);

		// On recreation the fragment is a new instance with null bounds, so they are restored from
		// the saved state here, before they are applied.
		if (savedInstanceState != null && savedInstanceState.containsKey("minDate"))
			minDate = new Date(savedInstanceState.getLong("minDate"));

		if (savedInstanceState != null && savedInstanceState.containsKey("maxDate"))
			maxDate = new Date(savedInstanceState.getLong("maxDate"));

		if (minDate != null)
			datePickerDialog.getDatePicker().setMinDate(minDate.getTime());

		if (maxDate != null)
			datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());

		datePickerDialog.setOnShowListener(new DialogShowListener(this, datePickerDialog, 0));
		return datePickerDialog;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing on detach keeps the dialog from holding the old host.
		dateSetListener = null;
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState)
	{
		Fragment targetFragment = getTargetFragment();

		// A target that is no longer added is dropped, because saving a reference to a fragment
		// that is not in the manager can fail.
		if (targetFragment != null && !targetFragment.isAdded())
			setTargetFragment(null, 0);

		// Bounds are saved only when set; onCreateDialog checks containsKey, so an absent key
		// leaves the field null.
		if (minDate != null)
			outState.putLong("minDate", minDate.getTime());

		if (maxDate != null)
			outState.putLong("maxDate", maxDate.getTime());

		super.onSaveInstanceState(outState);
	}
}
