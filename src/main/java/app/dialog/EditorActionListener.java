package app.dialog;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Shared editor-action handler. Index 0 means NoteDialogFragment, 1 means PasswordDialogFragment,
 * and anything else means TextInputDialog. The fragment must be of the matching type, or the cast
 * throws.
 */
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
				NoteDialogFragment fragment2 = (NoteDialogFragment) fragment;

				// The IME Done action and the hardware Enter key both confirm like OK. Returning
				// true consumes the event, while other actions return false and keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					if (fragment2.listener != null)
						fragment2.listener.onPositive(fragment2);

					NoteDialogFragment.hideKeyboardAndDismiss(fragment2);
					handled = true;
				}

				return handled;
			}
			case 1:
			{
				boolean handled = false;
				PasswordDialogFragment fragment2 = (PasswordDialogFragment) fragment;

				// Same confirm rule as the note dialog, but the password dialog dismisses through
				// its own dismissAndHideKeyboard.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					if (fragment2.listener != null)
						fragment2.listener.onPositive(fragment2);

					PasswordDialogFragment.dismissAndHideKeyboard(fragment2);
					handled = true;
				}

				return handled;
			}
			default:
			{
				boolean handled = false;
				TextInputDialog fragment2 = (TextInputDialog) fragment;

				// Same confirm rule, applied to the text input dialog.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					if (fragment2.listener != null)
						fragment2.listener.onPositive(fragment2);

					TextInputDialog.hideKeyboardAndDismiss(fragment2);
					handled = true;
				}

				return handled;
			}
		}
	}
}
