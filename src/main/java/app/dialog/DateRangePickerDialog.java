/*
 * Shows two date text views and an OK button; each date view opens a DatePickerDialogFragment
 * aimed at this fragment. The chosen date is written back into targetView as locale-formatted
 * text. The text views are the only state: getDateFromView parses them back for picker bounds and
 * for the listener, which gets the whole fragment on OK.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import si.a1.blagajna.R;

public class DateRangePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	public DateRangeListener listener;

	public TextView         targetView;
	public View             rootView;

	@Override
	public void onAttach(@NonNull Context activity)
	{
		super.onAttach(activity);

		// Unlike the other dialogs here, having no listener is not an error; OK then only
		// dismisses.
		if (getTargetFragment() instanceof DateRangeListener)
			listener = (DateRangeListener) getTargetFragment();
		else if (activity instanceof DateRangeListener)
			listener = (DateRangeListener) activity;
		else
			listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		String title = null;

		if (getArguments() != null)
			title = getArguments().getString("title");

		// getDialog is null when the fragment is shown embedded rather than as a dialog, so both
		// window steps are guarded.
		if (getDialog() != null)
		{
			getDialog().setTitle(title);

			if (getDialog().getWindow() != null)
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		rootView = inflater.inflate(R.layout.fragment_date_range_picker_dialog, container, false);

		// The index picks the behaviour in DateRangeClickListener: 0 start, 1 end, 2 confirm.
		rootView.findViewById(R.id.from_date).setOnClickListener(new DateRangeClickListener(this, 0));
		rootView.findViewById(R.id.to_date).setOnClickListener(new DateRangeClickListener(this, 1));

		rootView.findViewById(R.id.buttonOk).setOnClickListener(new DateRangeClickListener(this, 2));

		return rootView;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		final Calendar c = Calendar.getInstance();

		// DatePicker months are zero-based like Calendar's, so picking 5 March passes monthOfYear
		// 2 straight through; the time of day stays at the current clock time.
		c.set(year, monthOfYear, dayOfMonth);

		// The text uses the same DateFormat.getDateFormat pattern that getDateFromView parses
		// with, so the date round-trips.
		if (targetView != null && getActivity() != null)
			targetView.setText(DateFormat.getDateFormat(getActivity()).format(c.getTime()));
	}

	/**
	 * Returns null for a missing view, empty text or unparsable text; the short date format
	 * carries no time, so parsed dates fall at local midnight.
	 */
	public Date getDateFromView(int viewId)
	{
		try
		{
			TextView dateView = rootView.findViewById(viewId);
			if (dateView != null && !TextUtils.isEmpty(dateView.getText()))
			{
				String dateText = dateView.getText().toString();
				return DateFormat.getDateFormat(PantheonRAApplication.instance).parse(dateText);
			}
		}
		catch (ParseException e)
		{
			// unparsable text yields no date
		}

		return null;
	}
}
