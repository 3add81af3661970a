/*
 * Holds the one text view of a list row: the row view itself when it is a TextView, otherwise its
 * child with the platform text1 id.
 */
package app.adapters;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

final public class TextItemViewHolder extends BaseViewHolder
{
    public final TextView textView;

    // widgets contained in view
    public TextItemViewHolder(final View itemView)
    {
        super(itemView);
        if(itemView instanceof TextView) textView = (TextView)itemView;
        else textView = itemView.findViewById(android.R.id.text1);
    }
}
