package engine;

import app.codec.CacheKey;

/**
 * Told when a resource that is no longer in use comes back, so it can be cached again.
 */
public interface ResourceTracker {
    void put(CacheKey key, ImageResource resource);
}
