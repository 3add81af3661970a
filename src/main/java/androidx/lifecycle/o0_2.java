package androidx.lifecycle;

import savedstate.StateRegistry;

/**
 * Re-attaches a reused view model to the owner's saved state.
 */
public final class o0_2 {
    public static void a(BaseViewModel model, StateRegistry registry, OwnerLifecycle lifecycle) {
        registry.attached.add(model);
    }
}
