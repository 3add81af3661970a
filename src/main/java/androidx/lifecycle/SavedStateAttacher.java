package androidx.lifecycle;

import savedstate.StateRegistry;

/**
 * Re-attaches a reused view model to the owner's saved state.
 */
public final class SavedStateAttacher {
    public static void attach(BaseViewModel model, StateRegistry registry, OwnerLifecycle lifecycle) {
        registry.attached.add(model);
    }
}
