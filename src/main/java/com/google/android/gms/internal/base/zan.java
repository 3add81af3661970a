/*
 * Builds fixed-size thread pools with an unbounded task queue, whose threads, core ones included,
 * exit after 60 idle seconds.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zan implements zal {
    private zan() {
    }

    /**
     * Returns a four-thread pool built with the platform default thread factory.
     */
    public final ExecutorService zaa(int i, int i2) {
        return zab(4, Executors.defaultThreadFactory(), 2);
    }

    /**
     * Core and maximum size are both i, so the pool never exceeds i threads; the wrapper keeps
     * callers from resizing it.
     */
    public final ExecutorService zab(int i, ThreadFactory threadFactory, int i2) {
        LinkedBlockingQueue linkedBlockingQueue = new LinkedBlockingQueue();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(i, i, 60, timeUnit, linkedBlockingQueue, threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }

    /**
     * A single thread runs the tasks one at a time, in submission order.
     */
    public final ExecutorService zac(ThreadFactory threadFactory, int i) {
        return zab(1, threadFactory, 1);
    }

    public zan(zam zam) {
    }
}
