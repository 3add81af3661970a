package androidx.lifecycle;

import java.util.LinkedHashMap;

/**
 * The view models of one owner, by key.
 */
public class b1_2 {
    public final LinkedHashMap a = new LinkedHashMap();
}
