package savedstate;

import java.util.ArrayList;

/**
 * The owner's saved state, with the view models attached to it.
 */
public class StateRegistry {
    public final ArrayList<Object> attached = new ArrayList<>();
}
