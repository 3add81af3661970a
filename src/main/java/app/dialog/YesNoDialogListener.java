package app.dialog;

import androidx.fragment.app.q_2;

/**
 * Receives a dialog's outcome. The fragment argument tells which dialog answered.
 */
public interface YesNoDialogListener
{
	void onPositive(q_2 fragment);

	void onNegative(q_2 fragment);

	void onCancelled(q_2 fragment);
}
