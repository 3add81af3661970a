/*
 * A note-editing dialog with one text field, using a multiline or single-line layout chosen by
 * argument. The host, either the target fragment or the activity, is a YesNoDialogListener. OK,
 * Cancel and Done/Enter call it before hideKeyboardAndDismiss, and it reads the text through
 * getNoteText. The keyboard is forced open when the view is built and hidden again on close.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.holder.TypedHolder;
import app.util.ViewUtil;
import app.checks.Checks;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;

import si.a1.blagajna.R;

public class NoteDialogFragment extends DialogFragment
{
	public YesNoDialogListener listener;

	public ListenerEditText input;

	@Override
	public void onAttach(@NonNull Activity activity)
	{
		super.onAttach(activity);

		if (getTargetFragment() instanceof YesNoDialogListener)
			listener = (YesNoDialogListener) getTargetFragment();
		else if (activity instanceof YesNoDialogListener)
			listener = (YesNoDialogListener) activity;
		else
			Checks.failMissingInterface(activity, " must implement IDialogYesNoListenerCompat");
	}

	/**
	 * The title serves as both dialog title and input hint; the note is the starting text.
	 */
	public static NoteDialogFragment newInstance(String title, String note, boolean multiline)
	{
		NoteDialogFragment fragment = new NoteDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("note", note);
		args.putBoolean("multiline", multiline);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String title = getArguments().getString("title");
		getDialog().setTitle(title);

		View view;

		// Both layouts must contain the note, buttonOk and buttonCancel ids, since the views are
		// used without null checks.
		if (getArguments().getBoolean("multiline"))
			view = inflater.inflate(R.layout.fragment_note_dialog, container);
		else
			view = inflater.inflate(R.layout.fragment_note_dialog2, container);

		// requestFeature must run before the window content is set, which happens after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		input = (ListenerEditText) view.findViewById(R.id.note);

		if (title != null)
			input.setHint(title);

		// Starting text is set only on first creation; on recreation the EditText restores its own
		// text and cursor.
		if (savedInstanceState == null)
		{
			input.setText(getArguments().getString("note"));
			// Puts the cursor at the end, e.g. at 3 for the note "abc".
			input.setSelection(input.getText().length());
		}

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
		// hideKeyboardAndDismiss does.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		view.findViewById(R.id.buttonOk).setOnClickListener(new NoteDialogClickListener(this, 0));

		view.findViewById(R.id.buttonCancel).setOnClickListener(new NoteDialogClickListener(this, 1));

		input.setOnEditorActionListener(new EditorActionListener(this, 0));

		input.setKeyImeChangeListener(new TypedHolder(this, 4));

		return view;
	}

	public String getNoteText()
	{
		// Reads from the fragment's view, so it only works while that view exists.
		return ViewUtil.getViewText(getView(), R.id.note);
	}

	/**
	 * Hides the keyboard when the activity, the input and the window token are all present;
	 * dismisses in every case.
	 */
	public static void hideKeyboardAndDismiss(NoteDialogFragment dialog)
	{
		if (dialog.getActivity() != null && dialog.input != null)
		{
			InputMethodManager imm = (InputMethodManager) dialog.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null && dialog.input.getWindowToken() != null)
				imm.hideSoftInputFromWindow(dialog.input.getWindowToken(), 0);
			dialog.dismiss();
		}
		else
			dialog.dismiss();
	}
}
