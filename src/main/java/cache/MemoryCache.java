package cache;

/**
 * In-memory cache of decoded resources.
 */
public interface MemoryCache {
}
