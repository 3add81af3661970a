package app.layout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout managers for lists.
 */
public final class RecyclerViewLayouts {
    private RecyclerViewLayouts() {
    }

    /** A linear list in the given orientation (LinearLayoutManager.VERTICAL is 1). */
    public static void setLayoutManager(int orientation, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), orientation, false));
    }
}
