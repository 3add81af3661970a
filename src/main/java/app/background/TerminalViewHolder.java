/*
 * Caches the title, activation, enabled, password and icon views of one terminal list row, looked
 * up once in the constructor so binding a row needs no further findViewById calls.
 */
package app.background;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class TerminalViewHolder extends BaseViewHolder {

    public final TextView titleView;
    public final TextView activatedView;
    public final TextView enabledView;
    public final TextView passwordView;

    public final ImageView posIconView;


    public TerminalViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.title);
        activatedView = view.findViewById(R.id.activated);
        enabledView = view.findViewById(R.id.enabled);
        passwordView = view.findViewById(R.id.password);
        posIconView = view.findViewById(R.id.pos_icon);
    }

}
