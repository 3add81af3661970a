package app.holder;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.product3.ProductChooserFragment;

import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.product.ProductActivity;

import java.util.ArrayList;

/**
 * Loads the next page of a list once it is scrolled down to its last row: kind 1 the bills, 2 the
 * products, 3 the product chooser. A page that came back empty ends the paging.
 */
public final class ListScrollListener extends RecyclerView.OnScrollListener {
    public final Object owner;
    public final int kind;

    public ListScrollListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (dy <= 0 || layout == null || adapter == null
                || layout.findLastVisibleItemPosition() < adapter.getItemCount() - 1) {
            return;
        }
        switch (kind) {
            case 1: {
                BillActivity activity = (BillActivity) owner;
                int loaded = ((ArrayList) activity.adapter.extra).size();
                // lastOffset keeps one page from being asked for twice.
                if (loaded > activity.lastOffset) {
                    activity.lastOffset = loaded;
                    activity.fetchBills(activity.stateLimit, loaded);
                }
                return;
            }
            case 2: {
                ProductActivity activity = (ProductActivity) owner;
                // hasMore is set once an appended page added nothing.
                if (!activity.loading && !activity.hasMore) {
                    activity.loadProducts(activity.requestCounter.get(), activity.searchField.getText().toString(),
                            activity.limit, activity.entities.size(), true);
                }
                return;
            }
            default: {
                ProductChooserFragment fragment = (ProductChooserFragment) owner;
                // appendMode is set once an appended page added nothing.
                if (!fragment.loading && !fragment.appendMode) {
                    fragment.startSearch(fragment.viewVersion.get(), fragment.items.size(),
                            fragment.searchEdit.getText().toString(), true);
                }
            }
        }
    }
}
