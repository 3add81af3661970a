package androidx.lifecycle;

/**
 * The lifecycle a saved-state factory attaches its models to.
 */
public abstract class OwnerLifecycle {
}
