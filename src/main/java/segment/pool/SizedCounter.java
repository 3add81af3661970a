/*
 * Holds a volatile size that callers update atomically through the shared field updater.
 */
package segment.pool;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class SizedCounter {
    private volatile int _size;

    public static final AtomicIntegerFieldUpdater sizeUpdater = AtomicIntegerFieldUpdater
        .newUpdater(SizedCounter.class, "_size");
}
