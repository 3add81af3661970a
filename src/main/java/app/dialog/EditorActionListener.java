/*
 * One IME action handler is shared by three dialogs, and index picks which: 0 the note dialog, 1
 * the password dialog, any other value the text input dialog. The fragment is cast to that type,
 * so the index and the fragment type must match or a ClassCastException follows. In every case
 * Done or Enter reports positive to the dialog's listener and closes it, just as OK does.
 */
package app.dialog;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public final class EditorActionListener implements TextView.OnEditorActionListener
{
	public final int                 index;
	public final DialogFragment fragment;

	public EditorActionListener(DialogFragment fragment, int index)
	{
		this.index = index;
		this.fragment = fragment;
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	{
		switch (index)
		{
			case 0:
			{
				boolean handled = false;
				NoteDialogFragment noteDialog = (NoteDialogFragment) fragment;

				// A hardware Enter arrives with a KeyEvent and may not carry IME_ACTION_DONE; a
				// soft-keyboard action can come with a null event, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					if (noteDialog.listener != null)
						noteDialog.listener.onPositive(noteDialog);

					NoteDialogFragment.hideKeyboardAndDismiss(noteDialog);
					handled = true;
				}

				// Returning false leaves other actions, such as Next, to the default handling.
				return handled;
			}
			case 1:
			{
				boolean handled = false;
				PasswordDialogFragment passwordDialog = (PasswordDialogFragment) fragment;

				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					// The listener runs before the dialog closes, so it can still read the entered
					// text.
					if (passwordDialog.listener != null)
						passwordDialog.listener.onPositive(passwordDialog);

					PasswordDialogFragment.dismissAndHideKeyboard(passwordDialog);
					handled = true;
				}

				return handled;
			}
			default:
			{
				boolean handled = false;
				TextInputDialog textInputDialog = (TextInputDialog) fragment;

				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					// As in the other cases, the listener is notified first and the dialog is
					// closed after.
					if (textInputDialog.listener != null)
						textInputDialog.listener.onPositive(textInputDialog);

					TextInputDialog.hideKeyboardAndDismiss(textInputDialog);
					handled = true;
				}

				return handled;
			}
		}
	}
}
