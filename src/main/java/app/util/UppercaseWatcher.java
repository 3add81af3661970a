package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Text watcher that replaces the text with the mapped uppercase form of the typed letter.
 *
 */
public final class UppercaseWatcher implements TextWatcher {

	/**
	 * While true the watcher ignores changes, both during its own edits and after
	 * setWatching(false).
	 */
	public boolean updating;
	public EditText EditText;
	public String previousText;
	public Character lastChar;
	public CharMapper mapper;

	public static UppercaseWatcher attach(EditText editText, CharMapper charMapper) {
		var instance = new UppercaseWatcher();

		instance.updating = false;
		instance.EditText = editText;
		instance.mapper = charMapper;

		editText.addTextChangedListener(instance);

		return instance;
	}

	// Called just before the text is changed. Save the current text unless updating.
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (!updating)
			previousText = s.toString(); // save the previous text
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!updating && count > 0) // count is the number of new characters at 'start'
			lastChar = Character.toUpperCase(s.charAt(start)); // get the typed char in uppercase
	}

	@Override
	public final void afterTextChanged(Editable editor) {
		if (!updating) {
			// Set before editing, so the callbacks fired by clear and append are ignored.
			updating = true;

			// The whole field is replaced: it ends up holding one mapped letter or the previous
			// text.
			editor.clear(); // clear the text

			// A deletion records no new lastChar, so the field is refilled from the last inserted
			// character.
			if (lastChar != null && Character.isLetter(lastChar))
				editor.append(mapper.mapChar(lastChar)); // append the mapped uppercase char
			else
				editor.append(previousText); // ignore invalid char: restore the old text

			// Selecting the first character makes the next keystroke replace it.
			EditText.setSelection(0, editor.length() > 0 ? 1 : 0); // select the first character

            updating = false;
		}
	}

	public final void setWatching(boolean watching) {
		updating = !watching; // remember: "updating" means "not watching"
	}

	public final void detach() {
		EditText.removeTextChangedListener(this);
	}
}
