package androidx.room;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.IdProvider;

import java.util.Arrays;
import java.util.List;

/**
 * The program's own selection of one row of a list adapter (no class of Room): position is the selected
 * position (-1 for none), first gives each item's id (an IdProvider),
 * second is the selected item's id, kept so that the row is found again when the items change.
 * Made with (capacity, 4) it is instead a map of string keys to string values in the order they
 * were first put (a fiscal printer's reply fields): position entries, keys in first, values in second.
 * Made with a registry request it carries that request (first) and the screen that asked (second, a WeakReference).
 */
public final class SelectionState {
    public int position = -1;
    public Object first;
    public Object second;

    public SelectionState(Object idProvider) {
        this.first = idProvider;
    }

    public SelectionState(int capacity, int kind) {
        position = 0;
        first = new String[capacity];
        second = new String[capacity];
    }

    /** The lookup that holder carries (first, its request) has answered: it holds the request no more. */
    public static void clearRequest(SelectionState holder) {
        holder.first = null;
    }

    /** Puts value under key, replacing the value an equal key holds. */
    public void put(String key, String value) {
        String[] keys = (String[]) first;
        for (int i = 0; i < position; i++) {
            if (keys[i].equals(key)) {
                ((String[]) second)[i] = value;
                return;
            }
        }
        if (position == keys.length) {
            first = Arrays.copyOf(keys, position * 2 + 1);
            second = Arrays.copyOf((String[]) second, position * 2 + 1);
        }
        ((String[]) first)[position] = key;
        ((String[]) second)[position++] = value;
    }

    /** The value under key, or null. */
    public String get(String key) {
        for (int i = 0; i < position; i++) {
            if (((String[]) first)[i].equals(key)) {
                return ((String[]) second)[i];
            }
        }
        return null;
    }

    /** Selects position with the item id, redrawing the row that was selected and the new one. */
    public void select(int position, Long id, RecyclerView.Adapter adapter) {
        int old = this.position;
        this.position = position;
        second = id;
        if (old >= 0) {
            adapter.notifyItemChanged(old);
        }
        if (position >= 0 && position != old) {
            adapter.notifyItemChanged(position);
        }
    }

    /** Selects the item at position of items. */
    public void selectAt(int position, RecyclerView.Adapter adapter, List items) {
        Long id = first instanceof IdProvider && position >= 0 && position < items.size()
                ? ((IdProvider) first).getItemId(items.get(position)) : null;
        select(position, id, adapter);
    }

    /** The items changed: the selected id is looked up again; without ids the position stays. */
    public void onItemsChanged(RecyclerView.Adapter adapter, List items) {
        if (first instanceof IdProvider) {
            position = -1;
            for (int i = 0; second != null && i < items.size(); i++) {
                if (second.equals(((IdProvider) first).getItemId(items.get(i)))) {
                    position = i;
                    break;
                }
            }
        } else if (position >= items.size()) {
            position = -1;
        }
        adapter.notifyDataSetChanged();
    }
}
