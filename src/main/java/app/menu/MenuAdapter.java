/*
 * Adapts the presenter's menu list items for a list view and hides the one item the menu marks as
 * expanded. expandedIndex caches that item's position in listItems, or -1 when there is none. It
 * is recomputed at construction and on every notifyDataSetChanged, and getCount and getItem depend
 * on it being current. Every getItem and getCount call first asks the menu to refresh listItems.
 */
package app.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import si.a1.blagajna.R;

public final class MenuAdapter extends BaseAdapter {
    public final ListMenuPresenter presenter;
    public int expandedIndex;

    public MenuAdapter(ListMenuPresenter presenter) {
        this.expandedIndex = -1;
        this.presenter = presenter;
        this.updateExpandedIndex();
    }

    /**
     * This is a linear scan by identity. If there is no expanded item, or it is not found in the
     * list, the index falls back to -1.
     */
    public final void updateExpandedIndex() {
        ClickHandler menuBuilder = this.presenter.menu;
        DocumentViewHolder expandedItem = menuBuilder.expandedItem;
        if (expandedItem != null) {
            menuBuilder.updateItems();
            ArrayList<DocumentViewHolder> list = menuBuilder.listItems;
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                if (list.get(i) == expandedItem) {
                    this.expandedIndex = i;
                    return;
                }
            }
        }
        this.expandedIndex = -1;
    }

    @Override
    public final DocumentViewHolder getItem(int i) {
        ListMenuPresenter presenter = this.presenter;
        ClickHandler menuBuilder = presenter.menu;
        menuBuilder.updateItems();
        ArrayList<DocumentViewHolder> items = menuBuilder.listItems;
        presenter.getClass();
        int index = this.expandedIndex;
        // The expanded item is hidden, so later positions shift by one.
        if (index >= 0 && i >= index) {
            // For example, with expandedIndex 2, position 1 reads items[1] and position 2 reads
            // items[3].
            ++i;
        }
        return items.get(i);
    }

    @Override
    public final int getCount() {
        ListMenuPresenter presenter = this.presenter;
        ClickHandler menuBuilder = presenter.menu;
        menuBuilder.updateItems();
        int size = menuBuilder.listItems.size();
        presenter.getClass();
        if (this.expandedIndex < 0) {
            return size;
        }
        // One slot is dropped for the hidden item, so five list items with one expanded report a
        // count of 4.
        return size - 1;
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        // A recycled view is reused as it is. The inflated layout must be a MenuItemView, or the
        // cast below fails.
        if (view == null) {
            view = this.presenter.inflater.inflate(R.layout.abc_list_menu_item_layout, parent, false);
        }
        ((MenuItemView) view).initialize(this.getItem(i));
        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // The index is refreshed before listeners are notified, so the counts and items they read
        // match the new list.
        this.updateExpandedIndex();
        super.notifyDataSetChanged();
    }
}
