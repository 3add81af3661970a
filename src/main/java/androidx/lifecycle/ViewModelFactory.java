package androidx.lifecycle;

import extras.Extras;

/**
 * Creates view models; createWithExtras() gets the creation extras and falls back to create().
 */
public interface ViewModelFactory {
    BaseViewModel create(Class modelClass);

    default BaseViewModel createWithExtras(Class modelClass, Extras extras) {
        return create(modelClass);
    }
}
