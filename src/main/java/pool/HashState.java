package pool;

/**
 * Whether a pooled object has been handed back to its pool.
 */
public final class HashState {
    public volatile boolean released;
}
