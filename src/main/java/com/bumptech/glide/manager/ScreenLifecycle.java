package com.bumptech.glide.manager;

/**
 * The lifecycle of the screen requests are made for.
 */
public class ScreenLifecycle {
}
