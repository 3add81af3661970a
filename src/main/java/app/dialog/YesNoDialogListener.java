package app.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Receives a dialog's outcome. The fragment argument tells which dialog answered.
 */
public interface YesNoDialogListener extends DateRangeListener
{
	/** The positive answer stands under both names; an implementor overrides one of them. */
	default void onPositive(DialogFragment fragment) { onDateRangeConfirmed(fragment); }

	@Override
	default void onDateRangeConfirmed(DialogFragment fragment) { onPositive(fragment); }

	void onNegative(DialogFragment fragment);

	void onCancelled(DialogFragment fragment);
}
