/*
 * Finds the item's CheckedTextView, trying the android text1 id first and then the item view
 * itself.
 */
package app.ui.settings;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.CheckedTextView;

// CheckedItemHolder reusing an item view with a CheckedTextView
public final class CheckedItemHolder extends BaseViewHolder {

    /**
     * This is null when neither candidate is a CheckedTextView, so callers must check it before
     * use.
     */
    public final CheckedTextView checkedText;

    public CheckedItemHolder(View itemView) {
        super(itemView);
        View candidate = itemView.findViewById(android.R.id.text1);
        if (candidate instanceof CheckedTextView) {
            this.checkedText = (CheckedTextView) candidate;
        } else if (itemView instanceof CheckedTextView) {
            this.checkedText = (CheckedTextView) itemView;
        } else {
            this.checkedText = null;
        }
    }
}
