package engine;

/**
 * Where released resources are kept for reuse.
 */
public interface ResourceStore {
}
