package com.bumptech.glide.manager;

/**
 * Told when the lifecycle it is registered with starts.
 */
public interface LifecycleListener {
    void onStart();
}
