package androidx.lifecycle;

import extras.Extras;

/**
 * Creates view models; u() gets the creation extras and falls back to c().
 */
public interface a1_2 {
    x0_2 c(Class modelClass);

    default x0_2 u(Class modelClass, Extras extras) {
        return c(modelClass);
    }
}
