package app.engine;

/**
 * A loaded resource (a bitmap, a drawable, bytes) that is given back to its pool when recycled.
 */
public interface Resource {
    Object get();

    void recycle();
}
