/*
 * View holder that keeps the text1 TextView of a row, which ListAdapter2 fills with a user's text.
 */
package app.fiscal3;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class TextHolder extends BaseViewHolder {

    public final TextView textView;

    public TextHolder(View itemView) {
        super(itemView);
        this.textView = (TextView) itemView.findViewById(R.id.text1);
    }
}
