/*
 * Button handler for the note dialog: index 0 reports positive and any other index reports
 * negative; both then hide the keyboard and dismiss.
 */
package app.dialog;

import android.view.View;

public final class NoteDialogClickListener implements View.OnClickListener
{
	public final int                    index;
	public final NoteDialogFragment fragment;

	public NoteDialogClickListener(NoteDialogFragment fragment, int index)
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
				// The listener runs before dismissal, so getNoteText can still read the view.
				if (fragment.listener != null)
					fragment.listener.onPositive(fragment);

				NoteDialogFragment.hideKeyboardAndDismiss(fragment);
				return;
			}
			default:
			{
				if (fragment.listener != null)
					fragment.listener.onNegative(fragment);

				NoteDialogFragment.hideKeyboardAndDismiss(fragment);
			}
		}
	}
}
