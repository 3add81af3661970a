/*
 * Button handler for the multi-choice dialog: index 0 reports negative and any other index reports
 * positive. AlertDialog buttons dismiss the dialog themselves, so nothing here dismisses it.
 */
package app.dialog;

import android.content.DialogInterface;

public final class YesNoClickListener implements DialogInterface.OnClickListener
{
	public final int                    index;
	public final MultiChoiceDialogFragment fragment;

	public YesNoClickListener(MultiChoiceDialogFragment fragment, int index)
	{
		this.index = index;
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		switch (index)
		{
			case 0:
			{
				// The listener is null after detach, so the call is skipped then.
				if (fragment.listener != null)
					fragment.listener.onNegative(fragment);
				return;
			}
			default:
			{
				if (fragment.listener != null)
					fragment.listener.onPositive(fragment);
			}
		}
	}
}
