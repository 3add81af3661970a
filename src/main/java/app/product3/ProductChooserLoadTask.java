/*
 * Loads one page of products for the chooser on a worker thread, removes entries that may not be
 * picked, and posts the list to the UI thread as a ProductListUpdateTask of kind 1. Each run ends
 * either by posting that task or, once the fragment has lost its activity, by decrementing
 * searchCounter itself, so the pending count drops once per task.
 */
package app.product3;

import eu.ralsaren.pantheonra.entity.Product;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runnable for background product loading in ProductChooserFragment.
 */
public final class ProductChooserLoadTask implements Runnable {
    public final ProductChooserFragment owner;
    public final String query;
    public final long afterId;
    public final int generation;
    public final boolean append;

    public ProductChooserLoadTask(ProductChooserFragment owner, String query,
                           long afterId, int generation, boolean append) {
        this.owner = owner;
        this.query = query;
        this.afterId = afterId;
        this.generation = generation;
        this.append = append;
    }

    @Override
    public final void run() {
        ArrayList<Product> result = null;
        try {
            // A non-empty query searches with a page size of 25 after afterId; an empty query
            // pages visible products when afterId is zero or more, and loads all products when it
            // is negative.
            String q = query != null ? query : "";
            boolean hasQuery = !q.isEmpty();
            if (hasQuery) {
                result = Product.querySearchLimit(q, 25L, afterId);
            } else if (afterId >= 0) {
                result = Product.queryVisibleLimit(25L, afterId);
            } else {
                result = Product.query();
            }
        } catch (Throwable ex) {
            // a failed query hands no list to the UI thread
            Log.e("ProductChooserLoadTask", "Product query failed", ex);
        }

        if (result != null) {
            // Filtering runs on a copy, so removals never touch the list the query returned.
            result = new ArrayList<>(result);
            Iterator<Product> iter = result.iterator();
            while (iter.hasNext()) {
                Product p = iter.next();
                // Composite products are dropped, as are those whose id is in unselectableIds:
                // with ids 5 and 9 listed, product 9 is removed. A product with a null id never
                // matches.
                boolean shouldRemove = p.is_composite;
                if (!shouldRemove && owner.unselectableIds != null) {
                    for (long unsel : owner.unselectableIds) {
                        if (p.id != null && p.id.equals(unsel)) {
                            shouldRemove = true;
                            break;
                        }
                    }
                }
                if (shouldRemove) iter.remove();
            }
        }

        if (owner.getActivity() == null) {
            owner.searchCounter.decrementAndGet();
            return;
        }

        owner.mainHandler.post(new ProductListUpdateTask(owner, generation, append, result, 1));
    }
}
