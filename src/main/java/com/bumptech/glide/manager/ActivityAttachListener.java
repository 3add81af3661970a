package com.bumptech.glide.manager;

import androidx.fragment.app.FragmentActivity;

/**
 * Told which activity its requests are attached to.
 */
public interface ActivityAttachListener {
    void onActivityAttached(FragmentActivity whereAttached);
}
