/*
 * Holds a row whose root view is itself a CheckedTextView, cast once so binding code can set its
 * text and checked state directly.
 */
package app.payment.ui;

import android.view.View;
import android.widget.CheckedTextView;

import app.holder.BaseViewHolder;

public final class CheckedTextViewHolder extends BaseViewHolder {

    public final CheckedTextView checkedText;

    public CheckedTextViewHolder(View v) {
        super(v);
        checkedText = (CheckedTextView) v;
    }
}
