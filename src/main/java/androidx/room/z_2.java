package androidx.room;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.IdProvider;

import java.util.Arrays;
import java.util.List;

/**
 * The program's own selection of one row of a list adapter (no class of Room): b is the selected
 * position (-1 for none), c gives each item's id (an IdProvider),
 * d is the selected item's id, kept so that the row is found again when the items change.
 * Made with (capacity, 4) it is instead a map of string keys to string values in the order they
 * were first put (a fiscal printer's reply fields): b entries, keys in c, values in d.
 * Made with a registry request it carries that request (c) and the screen that asked (d, a WeakReference).
 */
public final class z_2 {
    public int b = -1;
    public Object c;
    public Object d;

    public z_2(Object idProvider) {
        this.c = idProvider;
    }

    public z_2(int capacity, int kind) {
        b = 0;
        c = new String[capacity];
        d = new String[capacity];
    }

    /** The lookup that holder carries (c, its request) has answered: it holds the request no more. */
    public static void a(z_2 holder) {
        holder.c = null;
    }

    /** Puts value under key, replacing the value an equal key holds. */
    public void n(String key, String value) {
        String[] keys = (String[]) c;
        for (int i = 0; i < b; i++) {
            if (keys[i].equals(key)) {
                ((String[]) d)[i] = value;
                return;
            }
        }
        if (b == keys.length) {
            c = Arrays.copyOf(keys, b * 2 + 1);
            d = Arrays.copyOf((String[]) d, b * 2 + 1);
        }
        ((String[]) c)[b] = key;
        ((String[]) d)[b++] = value;
    }

    /** The value under key, or null. */
    public String f(String key) {
        for (int i = 0; i < b; i++) {
            if (((String[]) c)[i].equals(key)) {
                return ((String[]) d)[i];
            }
        }
        return null;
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
