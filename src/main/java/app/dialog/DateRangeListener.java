/*
 * Receives the range dialog itself when its OK button is pressed.
 */
package app.dialog;

import androidx.fragment.app.DialogFragment;

public interface DateRangeListener
{
	void onDateRangeConfirmed(DialogFragment fragment);
}
