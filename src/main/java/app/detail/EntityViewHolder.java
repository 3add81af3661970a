/*
 * Row holder for EntityAdapter that looks up the text1 TextView once, when the row is created, so
 * binding does not search the view tree each time.
 */
package app.detail;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import si.a1.blagajna.R;

public final class EntityViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;

    public EntityViewHolder(@NonNull View view) {
        super(view);
        this.titleView = view.findViewById(R.id.text1);
    }
}
