package androidx.lifecycle;

/**
 * A view model kept in a store; b() is called when it is dropped from the store.
 */
public abstract class x0_2 {
    public void b() {
    }
}
