/*
 * Applies a product list loaded on a worker thread to its screen on the UI thread: kind 0 fills a
 * ProductActivity and any other kind fills a ProductChooserFragment. A result whose generation no
 * longer matches the target's counter is dropped as stale. In every path the finally block
 * decrements the target's pending-load counter and sets loading to whether loads remain. Without
 * append the list is replaced; with append the items follow the existing rows.
 */
package app.product3;

import android.os.Handler;

import app.list.IndexedTask;
import app.orders.ConfigurableListAdapter;
import app.task.TaskRunner;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.view.product.ProductActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class ProductListUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int generation;
    public final boolean append;
    public final ArrayList items;

    public ProductListUpdateTask(Object target, int generation, boolean append, ArrayList items, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.append = append;
        this.items = items;
    }

    private void run0() {
        switch (kind) {
            case 0: {
                ProductActivity activity = (ProductActivity) target;
                AtomicInteger pendingLoads = activity.pendingLoads;
                try {
                    // A newer request has raised requestCounter since this load started, so these
                    // items are discarded; the finally block still runs.
                    if (generation != activity.requestCounter.get()) {
                        return;
                    }
                    int previousSize = activity.entities.size();
                    if (!append) {
                        activity.entities.clear();
                    }
                    if (items != null) {
                        activity.entities.addAll(items);
                    }
                    // keepSelected adds the current entity once after the loaded items so that it
                    // stays in the list, then the flag is cleared.
                    if (activity.keepSelected) {
                        activity.entities.add((Product) activity.currentEntity);
                        activity.keepSelected = false;
                    }
                    ConfigurableListAdapter adapter = activity.adapter;
                    if (adapter != null) {
                        TaskRunner nextSelectionTask = new TaskRunner(activity, 22);
                        // After appending to a non-empty list, the adapter's pending action is
                        // removed from its handler, the selection task is stored, and an
                        // IndexedTask starting at previousSize is posted; otherwise the adapter
                        // schedules an update carrying the selection task.
                        if (append && previousSize > 0) {
                            Handler h = (Handler) adapter.state;
                            ((AtomicReference) adapter.selectionState).set(nextSelectionTask);
                            h.removeCallbacks((TaskRunner) adapter.pendingAction);
                            h.post(new IndexedTask(previousSize, 1, adapter));
                        } else {
                            adapter.scheduleUpdate(nextSelectionTask);
                        }
                    } else {
                        // Without an adapter the list is refreshed directly and the current entity
                        // is selected by index, -1 when absent, then shown in the detail fragment.
                        activity.refreshList();
                        int productSelection = activity.entities.indexOf(activity.currentEntity);
                        activity.selectPosition(productSelection);
                        if (activity.currentEntity != null) {
                            activity.getDetailFragment(true).setEntity(activity.currentEntity, false, false);
                        }
                    }
                    if (append) {
                        if (activity.entities.size() == previousSize) {
                            activity.hasMore = true;
                        }
                    }
                    return;
                } finally {
                    // With two loads in flight the counter is 2: the first to finish leaves 1 and
                    // loading true, the second leaves 0 and loading false.
                    activity.loading = pendingLoads.decrementAndGet() > 0;
                }
            }
            default: {
                ProductChooserFragment fragment = (ProductChooserFragment) target;
                AtomicInteger pendingLoads = fragment.searchCounter;
                try {
                    // Results that arrive after the fragment was detached are not applied, but the
                    // counter is still decremented.
                    if (fragment.isAdded()) {
                        if (generation != fragment.viewVersion.get()) {
                            return;
                        }
                        int previousSize = fragment.items.size();
                        if (!append) {
                            fragment.items.clear();
                        }
                        if (items != null) {
                            fragment.items.addAll(items);
                        }
                        fragment.adapter.scheduleUpdate(null);
                        if (append) {
                            if (fragment.items.size() == previousSize) {
                                fragment.appendMode = true;
                            }
                        }
                    }
                    return;
                } finally {
                    fragment.loading = pendingLoads.decrementAndGet() > 0;
                }
            }
        }
    }

    @Override
    public final void run() {
        run0();
    }
}
