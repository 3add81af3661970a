package app.dialog;

import androidx.fragment.app.q_2;

/**
 * Called when OK is pressed in DateRangePickerDialog, just before it dismisses.
 */
public interface DateRangeListener
{
	void onDateRangeConfirmed(q_2 fragment);
}
