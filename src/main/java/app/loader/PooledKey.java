/*
 * Key wrapper recycled through a shared deque: obtain reuses a pooled instance if one is there,
 * otherwise creates one, and then sets its key. Equality and hash go to the wrapped key, so a null
 * key throws in either.
 */
package app.loader;

import java.util.ArrayDeque;

import k2.Util;

public final class PooledKey {
    public static final ArrayDeque<PooledKey> pool;
    public Object key;

    static {
        // Makes sure Util is initialised before the pool is created.
        char[] chars = Util.CHAR_TABLE;
        pool = new ArrayDeque<>(0);
    }

    public static PooledKey obtain(Object obj) {
        PooledKey pooledKey;
        ArrayDeque arrayDeque = pool;
        // Only the poll needs the lock, because a polled instance is no longer in the deque and no
        // other thread can get it.
        synchronized (arrayDeque) {
            pooledKey = (PooledKey) arrayDeque.poll();
        }
        if (pooledKey == null) {
            pooledKey = new PooledKey();
        }
        pooledKey.key = obj;
        return pooledKey;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof PooledKey)) {
            return false;
        }
        // Two wrappers are equal when their keys are equal, even if they are different pooled
        // instances.
        if (this.key.equals(((PooledKey) obj).key)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.key.hashCode();
    }
}
