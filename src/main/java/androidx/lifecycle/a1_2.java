package androidx.lifecycle;

import extras.Extras;

/**
 * Creates view models; u() gets the creation extras and falls back to c().
 */
public interface a1_2 {
    BaseViewModel c(Class modelClass);

    default BaseViewModel u(Class modelClass, Extras extras) {
        return c(modelClass);
    }
}
