package androidx.lifecycle;

/**
 * A view model kept in a store; onCleared() is called when it is dropped from the store.
 */
public abstract class BaseViewModel {
    public void onCleared() {
    }
}
