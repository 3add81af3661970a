package app.pool;

/**
 * Creates a new object for a pool that has none to hand out.
 */
public interface PoolFactory {
    Object create();
}
