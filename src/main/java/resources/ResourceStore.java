package resources;

import app.executor.ManagedExecutorService;
import app.print.PrinterSession;

/** One loading job: the executors it runs on, its memory and disk caches and the pool it is handed back to. */
public final class ResourceStore {
    public final ManagedExecutorService executor;
    public final ManagedExecutorService ioExecutor;
    public final ManagedExecutorService diskExecutor;
    public final ManagedExecutorService networkExecutor;
    public final ResourceCache memoryCache;
    public final ResourceCache diskCache;
    public final PrinterSession pool;

    public ResourceStore(ManagedExecutorService executor, ManagedExecutorService ioExecutor,
            ManagedExecutorService diskExecutor, ManagedExecutorService networkExecutor,
            ResourceCache memoryCache, ResourceCache diskCache, PrinterSession pool) {
        this.executor = executor;
        this.ioExecutor = ioExecutor;
        this.diskExecutor = diskExecutor;
        this.networkExecutor = networkExecutor;
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.pool = pool;
    }
}
