package app.dialog;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import androidx.appcompat.app.AlertDialog;

import si.a1.blagajna.R;

/**
 * Sets the text of both dialog buttons to black once the dialog is shown.
 */
public final class TextColorOnShowListener implements DialogInterface.OnShowListener
{
	public final MultiChoiceDialogFragment fragment;
	public final AlertDialog     dialog;

	public TextColorOnShowListener(MultiChoiceDialogFragment fragment, AlertDialog dialog)
	{
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface)
	{
		// Runs on show, when the dialog's buttons exist. Either button may be null and is
		// then skipped.
		// Without a context, meaning the fragment is detached, nothing is recolored.
		if (fragment.getContext() != null)
		{
			@ColorInt int black = fragment.getContext().getColor(R.color.black);

			TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

			if (positiveButton != null)
				positiveButton.setTextColor(black);

			TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

			if (negativeButton != null)
				negativeButton.setTextColor(black);
		}
	}
}
