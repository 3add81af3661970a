package app.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The view holder that the program's list adapters extend: RecyclerView's holder of one row view.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
