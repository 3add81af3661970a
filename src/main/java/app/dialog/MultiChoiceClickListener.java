/*
 * Keeps the fragment's checkedItems list of checked positions in step with the checkbox clicks.
 */
package app.dialog;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener
{
	public final MultiChoiceDialogFragment fragment;

	public MultiChoiceClickListener(MultiChoiceDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
	{
		ArrayList checkedItems = fragment.checkedItems;

		// Positions are boxed Integers, so the cast makes remove(Object) drop the value;
		// remove(int) would remove by list position instead.
		if (isChecked)
			checkedItems.add(which);
		else if (checkedItems.contains(which))
			fragment.checkedItems.remove((Integer) which);
	}
}
