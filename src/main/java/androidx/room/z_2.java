package androidx.room;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.IdProvider;

import java.util.List;

/**
 * The program's own selection of one row of a list adapter (no class of Room): b is the selected
 * position (-1 for none), c gives each item's id (an IdProvider, or an a_2 where rows have no id),
 * d is the selected item's id, kept so that the row is found again when the items change.
 */
public final class z_2 {
    public int b = -1;
    public final Object c;
    public Object d;

    public z_2(Object idProvider) {
        this.c = idProvider;
    }

    /** Selects position with the item id, redrawing the row that was selected and the new one. */
    public void s(int position, Long id, RecyclerView.Adapter adapter) {
        int old = b;
        b = position;
        d = id;
        if (old >= 0) {
            adapter.notifyItemChanged(old);
        }
        if (position >= 0 && position != old) {
            adapter.notifyItemChanged(position);
        }
    }

    /** Selects the item at position of items. */
    public void q(int position, RecyclerView.Adapter adapter, List items) {
        Long id = c instanceof IdProvider && position >= 0 && position < items.size()
                ? ((IdProvider) c).getItemId(items.get(position)) : null;
        s(position, id, adapter);
    }

    /** The items changed: the selected id is looked up again; without ids the position stays. */
    public void o(RecyclerView.Adapter adapter, List items) {
        if (c instanceof IdProvider) {
            b = -1;
            for (int i = 0; d != null && i < items.size(); i++) {
                if (d.equals(((IdProvider) c).getItemId(items.get(i)))) {
                    b = i;
                    break;
                }
            }
        } else if (b >= items.size()) {
            b = -1;
        }
        adapter.notifyDataSetChanged();
    }
}
