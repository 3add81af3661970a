package com.bumptech.glide.manager;

/**
 * A lifecycle listeners can be added to and removed from.
 */
public interface Lifecycle {
    void addListener(LifecycleListener listener);

    void removeListener(LifecycleListener listener);
}
