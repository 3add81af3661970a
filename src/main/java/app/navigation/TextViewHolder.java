package app.navigation;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

/**
 * Holder for a list item with one text label.
 */
public final class TextViewHolder extends BaseViewHolder {
	public final TextView textView;

	public TextViewHolder(View v) {
		super(v);
		// textView is null if the layout has no R.id.text1 view.
		textView = (TextView) v.findViewById(R.id.text1);
	}
}
