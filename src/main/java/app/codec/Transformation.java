/*
 * Cache-keyed operation that returns a resource for the requested output width and height, given a
 * Context.
 */
package app.codec;

import android.content.Context;

import androidx.annotation.NonNull;

import app.engine.Resource;

public interface Transformation extends CacheKey {
    @NonNull
    Resource transform(@NonNull Context context, @NonNull Resource resource, int outWidth, int outHeight);
}
