package app.pools;

import androidx.core.util.Pools.SynchronizedPool;

import app.fiscal3.CloudUtil;
import app.pool.PoolFactory;
import app.print.PrinterSession;

/**
 * Builds pools that make a new item with their factory when none is free (PrinterSession kind 16).
 */
public final class Pools {

    /** A synchronized pool that keeps at most size released items; type 15 leaves them as they are. */
    public static PrinterSession threadSafe(int size, PoolFactory factory) {
        return new PrinterSession(new SynchronizedPool(size), factory, new CloudUtil(15));
    }
}
