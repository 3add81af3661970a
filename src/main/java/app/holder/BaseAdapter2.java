package app.holder;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list adapter that the program's adapters extend. Each adapter makes rows of one kind, chosen
 * when it is built, so the row factory takes no view type.
 */
public abstract class BaseAdapter2 extends RecyclerView.Adapter<BaseViewHolder> {

    public abstract BaseViewHolder onCreateViewHolder(ViewGroup parent);

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent);
    }
}
