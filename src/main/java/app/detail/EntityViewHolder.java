package app.detail;

import app.holder.u1_2;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import si.a1.blagajna.R;

/**
 * The row layout must contain a TextView with the id text1.
 */
public final class EntityViewHolder extends u1_2 {

    public final TextView titleView;

    public EntityViewHolder(@NonNull View view) {
        super(view);
        this.titleView = view.findViewById(R.id.text1);
    }
}
