/*
 * Holds the name and note text views looked up once from a document row's view.
 */
package app.document.scan;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class DocumentViewHolder
        extends BaseViewHolder {

    public final TextView nameView;

    public final TextView noteView;

    public DocumentViewHolder(View view) {
        super(view);
        this.nameView = view.findViewById(R.id.documentName);
        this.noteView = view.findViewById(R.id.documentNote);
    }

}
