/*
 * RecyclerView adapter that lists entities by their toString text and highlights one selected row.
 * When an inactiveStyler is given, inactive partners get a different style. Each row's click goes
 * to an ActionClickListener2 that holds the adapter and holder. postAction keeps at most one
 * pending Runnable and reposts refreshTask on the main looper. runPendingAction clamps a stale
 * selection, then runs and clears that Runnable. setSelectedPosition keeps the selection inside
 * the list and redraws only the rows whose highlight changed.
 */
package app.detail;

import androidx.recyclerview.widget.RecyclerView;

import app.document.scan.ActionClickListener2;
import app.task.TaskRunner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import si.a1.blagajna.R;

public final class EntityAdapter extends RecyclerView.Adapter {

    /**
     * -1 means no selection; any other value is an index into items.
     */
    public int selectedPosition = -1;

    @NonNull
    public final List items;
    /**
     * Cast from the EntityClickListener passed to the constructor, which must therefore be a
     * BaseEntityActivity.
     */
    public final BaseEntityActivity clickListener;
    /**
     * Only checked for null. When set, every item must be a Partner, since onBindViewHolder casts
     * to it.
     */
    public final org.apache.xml.security.stax.ext.ErrorsAndCallbacks inactiveStyler;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest action; a second postAction before it runs replaces the first.
     */
    public final AtomicReference<Runnable> pendingAction = new AtomicReference<>();

    public final TaskRunner refreshTask = new TaskRunner(this, 12);

    /**
     * A copy of items taken at construction; later changes to items do not reach it.
     */
    public ArrayList snapshot;

    // item count
    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    // binds an entity to its row
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
        final EntityViewHolder holder = (EntityViewHolder) holder_;
        final TextView textView = holder.titleView;
        final Entity entity = (Entity) this.items.get(position);
        final boolean selected = position == this.selectedPosition;
        final View itemView = holder.itemView;
        textView.setText(entity.toString());
        textView.setActivated(selected);
        Context ctx = itemView.getContext();
        // The selected color wins over the inactive style. Otherwise a non-null inactiveStyler
        // picks the inactive background for partners whose is_active is false.
        if (selected) {
            itemView.setBackgroundColor(ctx.getColor(R.color.pantheon_dark_grey));
        } else if (this.inactiveStyler != null) {
            Partner partner = (Partner) entity;
            int activeId = PartnerActivity.NONE;
            if (!partner.is_active) {
                itemView.setBackgroundResource(R.drawable.s1_left_list_item_inactive_style);
            } else {
                itemView.setBackgroundResource(R.drawable.s1_left_list_item_style);
            }
        } else {
            itemView.setBackgroundResource(R.drawable.s1_left_list_item_style);
        }
        // A new listener is set on each bind, so a click reaches the row's current holder and
        // adapter.
        itemView.setOnClickListener(new ActionClickListener2(this, holder, 7));
    }

    // creates a row holder
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.s1_left_list_item, parent, false);
        return new EntityViewHolder(view);
    }

    public final void runPendingAction() {
        final int count = this.items.size();
        // Items may have shrunk since the selection was made. For example, with 3 items a
        // selection of 4 becomes -1 before the action runs.
        if (this.selectedPosition != -1 && this.selectedPosition >= count) {
            this.selectedPosition = -1;
        }
        // getAndSet clears the slot as it reads, so each posted action runs at most once even if
        // this method is called again.
        Runnable action = this.pendingAction.getAndSet(null);
        if (action != null) {
            action.run();
        }
    }

    public final void postAction(Runnable action) {
        // A null action leaves any queued action in place and only reposts the refresh.
        if (action != null) {
            this.pendingAction.set(action);
        }

        final Handler backgroundHandler = this.handler;
        final TaskRunner refreshTask_ = this.refreshTask;
        // Removing before posting keeps at most one refreshTask in the queue, so several calls in
        // a row lead to one run.
        backgroundHandler.removeCallbacks(refreshTask_);
        backgroundHandler.post(refreshTask_);
    }

    /**
     * Positions outside the list become -1. Only the old and new rows inside the list are passed
     * to notifyItemChanged.
     */
    public final void setSelectedPosition(int newPosition) {
        final int itemCount = this.items.size();
        // Example: with 5 items and selection 2, setSelectedPosition(7) stores -1 and redraws row
        // 2. It skips the new position because it is outside the list.
        if (newPosition != -1 && (newPosition < 0 || newPosition >= itemCount)) {
            newPosition = -1;
        }

        final int oldPosition = this.selectedPosition;
        if (oldPosition != newPosition) {
            this.selectedPosition = newPosition;

            if (oldPosition >= 0 && oldPosition < itemCount) {
                notifyItemChanged(oldPosition);
            }

            if (this.selectedPosition >= 0 && this.selectedPosition < itemCount) {
                notifyItemChanged(this.selectedPosition);
            }
        }
    }

    /**
     * items is kept by reference, so getItemCount and onBindViewHolder see later changes the
     * caller makes to that list.
     */
    public EntityAdapter(@NonNull ArrayList items, EntityClickListener clickListener, org.apache.xml.security.stax.ext.ErrorsAndCallbacks inactiveStyler) {
        this.items = items;
        this.clickListener = (BaseEntityActivity) clickListener;
        this.inactiveStyler = inactiveStyler;
        this.snapshot = new ArrayList<>(items);
    }
}
