package androidx.lifecycle;

import savedstate.StateRegistry;

/**
 * A view model factory that also holds the owner's lifecycle (e) and saved-state registry (f).
 */
public abstract class s0_2 implements ViewModelFactory {
    public OwnerLifecycle e;
    public StateRegistry f;
}
