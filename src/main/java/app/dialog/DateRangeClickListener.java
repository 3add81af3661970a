/*
 * One click handler serves the range dialog's three views, and index picks the behaviour: 0 opens
 * a picker for the start date, 1 opens one for the end date, and any other value confirms and
 * dismisses. The chosen date comes back through DateRangePickerDialog.onDateSet, which writes into
 * the targetView set here.
 */
package app.dialog;

import android.view.View;
import android.widget.TextView;

import java.util.Date;

import si.a1.blagajna.R;

public final class DateRangeClickListener implements View.OnClickListener
{
	public final int                    index;
	public final DateRangePickerDialog fragment;

	public DateRangeClickListener(DateRangePickerDialog fragment, int index)
	{
		this.index = index;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view)
	{
		switch (index)
		{
			case 0:
			{
				// targetView must be set before the picker is shown, since onDateSet writes into
				// whichever view it holds.
				fragment.targetView = (TextView) fragment.rootView.findViewById(R.id.from_date);
				DatePickerDialogFragment dpd = DatePickerDialogFragment.newInstance(fragment.getDateFromView(R.id.from_date), fragment);

				// The start may not pass the end date, or today when no end date is set.
				if (fragment.getDateFromView(R.id.to_date) != null)
					dpd.setMaxDate(fragment.getDateFromView(R.id.to_date));
				else
					dpd.setMaxDate(new Date());

				dpd.show(fragment.getParentFragmentManager(), "DatePickerDialog");

				return;
			}
			case 1:
			{
				fragment.targetView = (TextView) fragment.rootView.findViewById(R.id.to_date);
				DatePickerDialogFragment dpd = DatePickerDialogFragment.newInstance(fragment.getDateFromView(R.id.to_date), fragment);

				// A null start leaves the minimum unset: the dialog does not exist yet, and
				// onCreateDialog skips null bounds.
				dpd.setMinDate(fragment.getDateFromView(R.id.from_date));
				dpd.setMaxDate(new Date());
				dpd.show(fragment.getParentFragmentManager(), "DatePickerDialog");

				return;
			}
			default:
			{
				// The listener runs before dismissal, so it can still read both date views.
				if (fragment.listener != null)
					fragment.listener.onDateRangeConfirmed(fragment);

				fragment.dismiss();
			}
		}
	}
}
