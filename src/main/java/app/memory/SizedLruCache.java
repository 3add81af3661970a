/*
 * Implements a size-bounded cache of Resource values on top of BoundedCache. getItemSize gives
 * each entry its weight, and onItemRemoved passes each dropped resource to the recycler of the
 * attached pool.
 */
package app.memory;

import app.codec.CacheKey;
import cache.BoundedCache;
import resource.Resource;
import resource.ResourceCache;

public final class SizedLruCache extends BoundedCache {
    public ResourceCache pool;

    @Override
    public final int getItemSize(Object item) {
        Resource resource = (Resource)item;
        // A null value still counts as 1, so entries without a resource still take up capacity.
        return resource == null ? 1 : resource.getSize();
    }

    @Override
    public final void onItemRemoved(Object entryKey, Object entryValue) {
        CacheKey key = (CacheKey)entryKey;
        Resource resource = (Resource)entryValue;
        // With no pool attached, or a null value, a removed entry is simply discarded.
        if (this.pool != null && resource != null) {
            ResourceCache resourceCache = this.pool;
            resourceCache.recycler.recycle(resource, true);
        }
    }

    public SizedLruCache(long maxSize) {
        super(maxSize);
    }
}
