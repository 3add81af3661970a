/*
 * Wraps a platform TimePickerDialog in 24-hour mode, starting at the hour and minute of the "date"
 * argument (epoch milliseconds) or at now. The listener comes from the target fragment, then the
 * activity, and is cleared on detach.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import app.checks.Checks;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment
{
	public TimePickerDialog.OnTimeSetListener timeSetListener;

	@Override
	public void onAttach(@NonNull Activity activity)
	{
		super.onAttach(activity);

		Fragment targetFragment = getTargetFragment();

		if (targetFragment instanceof TimePickerDialog.OnTimeSetListener)
			timeSetListener = (TimePickerDialog.OnTimeSetListener) targetFragment;
		else if (activity instanceof TimePickerDialog.OnTimeSetListener)
			timeSetListener = (TimePickerDialog.OnTimeSetListener) activity;
		else
			Checks.failMissingInterface(activity, " must implement OnTimeSetListener");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar c = Calendar.getInstance();

		// Arguments must be set, since they are used unchecked; for example, a date at 14:30 local
		// time opens at 14:30, and its seconds are dropped.
		if (getArguments().containsKey("date"))
			c.setTimeInMillis(getArguments().getLong("date"));

		// The final true asks for the 24-hour view.
		return new TimePickerDialog(getActivity(), timeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		timeSetListener = null;
	}
}
