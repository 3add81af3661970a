/*
 * A multi-select list dialog. newInstance splits SelectableItems into parallel arrays of names,
 * flags and ids of equal length and order. onCreate turns the flags, saved ones after recreation,
 * into checkedItems, a list of checked positions that MultiChoiceClickListener updates;
 * onSaveInstanceState turns them back into flags. The buttons report to the activity, which calls
 * getSelectedIds to map positions to ids.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.AlertDialog;
import app.checks.Checks;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class MultiChoiceDialogFragment extends DialogFragment
{
	/**
	 * Ids are unboxed into a long array, so every item needs a non-null id; a null title becomes
	 * empty in onCreate.
	 */
	public static MultiChoiceDialogFragment newInstance(ArrayList<SelectableItem> menuItems, String title)
	{
		MultiChoiceDialogFragment f = new MultiChoiceDialogFragment();

		Bundle args = new Bundle();

		args.putString("title", title);

		//store names as String array
		String[] names = new String[menuItems.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = menuItems.get(i).name;
		args.putStringArray("names", names);

		//store checked items as boolean array -> map every true value (every previously checked item - from menuItems) to its index
		boolean[] selectedIndexes = new boolean[menuItems.size()];
		for (int i = 0; i < selectedIndexes.length; i++)
			selectedIndexes[i] = menuItems.get(i).selected;
		args.putBooleanArray("selected", selectedIndexes);

		//store ids as array of longs
		long[] ids = new long[menuItems.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = menuItems.get(i).id;
		args.putLongArray("ids", ids);

		f.setArguments(args);

		return f;
	}

	public ArrayList checkedItems;
	public String         title;
	public String[]       names;
	public boolean[]      checkedState;

	public YesNoDialogListener listener;

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Only the context is consulted, never a target fragment, unlike the other dialogs here.
		if (context instanceof YesNoDialogListener)
			listener = (YesNoDialogListener) context;
		else
			Checks.failMissingInterface(context, " must implement IDialogYesNoListenerCompat");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = requireArguments();
		String customTitle = args.getString("title");

		title = customTitle;
		names = args.getStringArray("names");

		// Saved flags win over the argument flags, so choices made before recreation survive; the
		// arguments keep the initial selection.
		if (savedInstanceState != null)
			checkedState = savedInstanceState.getBooleanArray("selected");
		else
			checkedState = args.getBooleanArray("selected");

		// Nulls become empty values, so the builder and the loops never see null.
		if (title == null)
			title = "";

		if (names == null)
			names = new String[0];

		if (checkedState == null)
			checkedState = new boolean[0];

		checkedItems = new ArrayList<>();
		// For example, flags {false, true, true} give checkedItems [1, 2].
		for (int i = 0; i < checkedState.length; i++)
			if (checkedState[i])
				checkedItems.add(i);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Back or an outside touch reports onCancelled; the Cancel button reports onNegative
		// through YesNoClickListener instead.
		if (listener != null)
			listener.onCancelled(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setMultiChoiceItems(names, checkedState, new MultiChoiceClickListener(this));
		builder.setTitle(title);
		// In YesNoClickListener index 1 means positive and 0 means negative.
		builder.setPositiveButton(R.string.dialog_ok, new YesNoClickListener(this, 1));
		builder.setNegativeButton(R.string.dialog_cancel, new YesNoClickListener(this, 0));

		AlertDialog dialog = builder.create();
		// The buttons exist only once the dialog is shown, so their color is set then.
		dialog.setOnShowListener(new TextColorOnShowListener(this, dialog));

		return dialog;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle saveInstanceState)
	{
		ArrayList checkedItems = this.checkedItems;
		// Flags are rebuilt over checkedState's length; for example, checkedItems [2, 0] with
		// length 3 gives {true, false, true}.
		int length = checkedState.length;
		boolean[] selectedIndexes = new boolean[length];

		for (int i = 0; i < length; i++)
			selectedIndexes[i] = checkedItems.contains(i);

		saveInstanceState.putBooleanArray("selected", selectedIndexes);

		super.onSaveInstanceState(saveInstanceState);
	}

	/**
	 * Ids come back in checkedItems order: initial checks ascending, then clicks appended, so
	 * checking 2 and then 0 gives ids[2], ids[0]. Positions outside ids are skipped, and missing
	 * arguments give an empty list.
	 */
	public ArrayList<Long> getSelectedIds()
	{
		ArrayList<Long> resultList = new ArrayList<>();

		final Bundle arguments = getArguments();
		if (arguments != null)
		{
			long[] ids = arguments.getLongArray("ids");

			if (ids != null && checkedItems != null)
			{
				for (Object adapterPos : checkedItems)
				{
					if ((int) adapterPos >= 0 && (int) adapterPos < ids.length)
					{
						Long currId = ids[(int) adapterPos];

						resultList.add(currId);
					}
				}
			}
		}

		return resultList;
	}
}
