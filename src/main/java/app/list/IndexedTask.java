package app.list;

import app.orders.ConfigurableListAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows the rows appended to a product list from index on without a full update, then runs the
 * action queued on the adapter for after the update.
 */
public final class IndexedTask implements Runnable {
    public final int index;
    public final int kind;
    public final ConfigurableListAdapter adapter;

    public IndexedTask(int index, int kind, ConfigurableListAdapter adapter) {
        this.index = index;
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        List source = (List) adapter.source;
        int count = source.size() - index;
        // Only a copy that still ends where the appended rows begin is extended.
        if (count > 0 && adapter.items.size() == index) {
            adapter.items.addAll(source.subList(index, source.size()));
            adapter.notifyItemRangeInserted(index, count);
        }
        Runnable next = (Runnable) ((AtomicReference) adapter.selectionState).getAndSet(null);
        if (next != null) {
            next.run();
        }
    }
}
