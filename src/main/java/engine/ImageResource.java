package engine;

import app.codec.CacheKey;
import app.engine.Resource;

/**
 * A resource in use, with its cache key and the tracker told when it is released.
 */
public final class ImageResource {
    public final Resource resource;
    public final boolean isCacheable;
    public final boolean isRecyclable;
    public final CacheKey key;
    public final ResourceTracker tracker;

    public ImageResource(Resource resource, boolean isCacheable, boolean isRecyclable, CacheKey key, ResourceTracker tracker) {
        this.resource = resource;
        this.isCacheable = isCacheable;
        this.isRecyclable = isRecyclable;
        this.key = key;
        this.tracker = tracker;
    }
}
