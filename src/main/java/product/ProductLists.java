package product;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe access to product lists.
 */
public final class ProductLists {
    private ProductLists() {
    }

    /** The list itself, or an empty list for null. */
    public static List orEmpty(List list) {
        return list != null ? list : new ArrayList();
    }
}
