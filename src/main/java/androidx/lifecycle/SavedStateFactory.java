package androidx.lifecycle;

import savedstate.StateRegistry;

/**
 * A view model factory that also holds the owner's lifecycle and saved-state registry.
 */
public abstract class SavedStateFactory implements ViewModelFactory {
    public OwnerLifecycle lifecycle;
    public StateRegistry registry;
}
