package extras;

import java.util.LinkedHashMap;

/**
 * Values handed to a view model factory, by key.
 */
public abstract class Extras {
    public final LinkedHashMap map = new LinkedHashMap();
}
