/*
 * Loads products for ProductActivity on a worker thread and always posts the result, null if the
 * query threw, to the activity's main handler as a ProductListUpdateTask of kind 0. That task
 * decrements pendingLoads, so posting even after a failure keeps the count balanced.
 */
package app.product3;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.view.product.ProductActivity;

import android.util.Log;

import java.util.ArrayList;

public final class ProductLoadTask implements Runnable {
    public final ProductActivity activity;
    public final String search;
    public final long afterId;
    public final long limit;
    public final int generation;
    public final boolean append;

    public ProductLoadTask(ProductActivity activity, String search, long afterId, long limit,
                    int generation, boolean append) {
        this.activity = activity;
        this.search = search;
        this.afterId = afterId;
        this.limit = limit;
        this.generation = generation;
        this.append = append;
    }

    @Override
    public final void run() {
        ArrayList<Product> fileData = null;
        try {
            String query = search != null ? search : "";
            boolean hasQuery = !query.isEmpty();
            // A non-empty search uses afterId and limit; paging without a search needs afterId
            // above zero and a non-negative limit, and every other case loads all products.
            if (hasQuery) {
                fileData = Product.querySearchLimit(query, afterId, limit);
            } else if (afterId > 0 && limit >= 0) {
                fileData = Product.queryVisibleLimit(afterId, limit);
            } else {
                fileData = Product.query();
            }
        } catch (Throwable throwable) {
            // a failed query hands no list to the UI thread
            Log.e("ProductLoadTask", "Product query failed", throwable);
        }
        activity.mainHandler.post(new ProductListUpdateTask(
            activity, generation, append, fileData, 0));
    }
}
