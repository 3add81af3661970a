package extras;

/**
 * Extras that start as a copy of others and can be added to.
 */
public final class MutableExtras extends Extras {
    public MutableExtras(Extras initial) {
        map.putAll(initial.map);
    }
}
