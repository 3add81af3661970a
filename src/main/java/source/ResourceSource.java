package source;

/** Where a resource job gets its data from. */
public interface ResourceSource {
}
