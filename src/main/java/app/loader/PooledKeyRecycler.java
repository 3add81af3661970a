package app.loader;

import java.util.ArrayDeque;

import k2.SizeLimitedCache;

public final class PooledKeyRecycler extends SizeLimitedCache {
    public PooledKeyRecycler(long j) {
        super(j);
    }

    // Puts the removed key back into the pool so it can be reused.
    @Override
    public final void onEntryRemoved(Object obj, Object obj2) {
        PooledKey pooledKey = (PooledKey) obj;
        ArrayDeque arrayDeque = PooledKey.pool;
        // Locks the same deque that PooledKey.obtain polls, because ArrayDeque itself is not
        // thread-safe.
        synchronized (arrayDeque) {
            arrayDeque.offer(pooledKey);
        }
    }
}
