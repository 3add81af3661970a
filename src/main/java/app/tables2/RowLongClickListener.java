/*
 * Handles a long press on a row in one of two ways, chosen by mode. For a table item row it moves
 * the adapter's selection and posts an ItemEvent. For a product row it removes the line from the
 * adapter's list, posts an ItemRemovedEvent and diffs the list again.
 */
package app.tables2;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;

import events.ItemEvent;
import events.ItemRemovedEvent;

import app.fiscal2.MoneyAmount;

import org.greenrobot.eventbus.EventBus;

public final class RowLongClickListener implements View.OnLongClickListener {

    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder holder;


    /**
     * 0 expects a TableItemAdapter with a TableItemViewHolder; every other value is handled as 1
     * and expects a TableAdapter with a ProductViewHolder, so a mismatched pair fails at the cast.
     */
    public final int mode;
    public RowLongClickListener(RecyclerView.Adapter adapter,RecyclerView.ViewHolder holder,int mode) {
        this.mode=mode;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (mode){
            case 0:{
                TableItemAdapter adapter = (TableItemAdapter) this.adapter;
                // Redraws the previously selected row first so it loses its highlight before the
                // new position is recorded.
                adapter.notifyItemChanged(adapter.selectedPosition);
                TableItemViewHolder holder = (TableItemViewHolder) this.holder;
                adapter.selectedPosition = holder.getBindingAdapterPosition();
                adapter.notifyItemChanged(adapter.selectedPosition);
                MoneyAmount total = holder.row.remainingQuantity();
                ItemEvent event = new ItemEvent(holder.row, total, total, true);
                EventBus.getDefault().post(event);
                return true;
            }
            default:
            case 1: {
                TableAdapter adapter = (TableAdapter) this.adapter;
                // Removing from items also changes the list the adapter was built with, since the
                // adapter keeps that list itself rather than a copy.
                adapter.items.remove(((ProductViewHolder) holder).product);
                ItemRemovedEvent event = new ItemRemovedEvent( ((ProductViewHolder) holder).product, true);
                EventBus.getDefault().post(event);
                adapter.refresh();
            }
            // Returning true consumes the long press so no ordinary click follows it.
            return true;
        }


    }
}
