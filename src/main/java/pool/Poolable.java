package pool;

/**
 * An object kept in a pool, with the state that tells whether it is currently released to it.
 */
public interface Poolable {
    HashState getHashState();
}
