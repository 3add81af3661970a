/*
 * A single-field text dialog like the note dialog, but with one fixed layout, the starting text
 * from the "text_input" argument, and the keyboard kept up through the window's soft input mode.
 * OK, Cancel and Done/Enter (EditorActionListener index 2) report to the listener from the target
 * fragment or activity, then hideKeyboardAndDismiss closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.holder.TypedHolder;
import app.checks.Checks;
import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;

import si.a1.blagajna.R;

public class TextInputDialog extends DialogFragment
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Arguments are dereferenced without a check, so callers must set a bundle holding "title"
		// and "text_input".
		String title = getArguments().getString("title");
		getDialog().setTitle(title);

		View view = inflater.inflate(R.layout.fragment_text_input_dialog, container);

		// requestFeature must run before the window content is set after onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		input = (ListenerEditText) view.findViewById(R.id.text_input);

		if (title != null)
			input.setHint(title);

		// On recreation the EditText restores its own text, so the argument is applied only once.
		if (savedInstanceState == null)
		{
			input.setText(getArguments().getString("text_input"));
			input.setSelection(input.getText().length());
		}

		// The window shows the keyboard whenever it gains focus, instead of toggling it through
		// InputMethodManager.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// The listener runs before dismissal so it can still read input.
		view.findViewById(R.id.buttonOk).setOnClickListener(v -> {
			if (listener != null)
				listener.onPositive(this);

			hideKeyboardAndDismiss(this);
		});

		view.findViewById(R.id.buttonCancel).setOnClickListener(v -> {
			if (listener != null)
				listener.onNegative(this);

			hideKeyboardAndDismiss(this);
		});

		input.setOnEditorActionListener(new EditorActionListener(this, 2));

		input.setKeyImeChangeListener(new TypedHolder(this, 6));

		return view;
	}

	/**
	 * Hides the keyboard when the activity, the input and the window token are present; dismisses
	 * in every case.
	 */
	public static void hideKeyboardAndDismiss(TextInputDialog dialog)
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
