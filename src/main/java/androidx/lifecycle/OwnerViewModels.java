package androidx.lifecycle;

import java.util.LinkedHashMap;

/**
 * The view models of one owner, by key.
 */
public class OwnerViewModels {
    public final LinkedHashMap models = new LinkedHashMap();
}
