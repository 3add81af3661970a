package engine;

import app.codec.CacheKey;
import app.engine.Resource;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weak reference to a resource in use; it keeps the underlying resource and key so the resource
 * can be cached again once the holder is collected.
 */
public final class ResourceWeakRefHolder extends WeakReference<ImageResource> {
    public final CacheKey key;
    public final boolean isCacheable;
    public Resource resource;

    public ResourceWeakRefHolder(CacheKey key, ImageResource image, ReferenceQueue queue) {
        super(image, queue);
        this.key = key;
        this.isCacheable = image.isCacheable;
        this.resource = image.isCacheable ? image.resource : null;
    }
}
