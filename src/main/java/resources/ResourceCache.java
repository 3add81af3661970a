package resources;

/** A cache that a resource job reads from and writes to (memory or disk). */
public interface ResourceCache {
}
