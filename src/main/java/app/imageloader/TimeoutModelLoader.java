/*
 * Builds load requests for ModelData models, each with a Glide HttpUrlFetcher whose timeout comes
 * from the options. When an adapter is present, its recycler works as a cache so that equal models
 * share a single ModelData instance. Each lookup borrows a PooledKey and gives it back to the
 * shared pool straight after the get.
 */
package app.imageloader;

import java.util.ArrayDeque;

import fiscal.rs.RsPrinterAdapter;

import cache.KeyCache;

import app.codec.Option;
import app.codec.Options;

import app.loader.LoadResult;
import loader.ModelData;
import loader.ModelLoader;
import app.loader.PooledKey;
import app.loader.PooledKeyRecycler;

/**
 * Model loader that reuses cached {@link ModelData} instances and reads the fetch timeout
 * from the {@link #TIMEOUT} option.
 */
public final class TimeoutModelLoader implements ModelLoader {
    /**
     * Built from the value 2500 and the Glide stream-loader timeout key; options.getValue(TIMEOUT)
     * reads it back as an Integer.
     */
    public static final Option TIMEOUT = Option.of(2500, "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout");
    public final RsPrinterAdapter adapter;

    public TimeoutModelLoader(RsPrinterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override // loader.ModelLoader
    public final LoadResult buildLoadData(Object model, int width, int height, Options options) {
        ModelData modelData = (ModelData) model;
        RsPrinterAdapter adapter = this.adapter;
        // With no adapter, the cache step is skipped and the incoming model is used as it is.
        if (adapter != null) {
            KeyCache recycler = (PooledKeyRecycler) adapter.recycler;
            PooledKey key = PooledKey.obtain(modelData);
            Object value = recycler.get(key);
            // The key is offered back under the pool's own lock because other threads may obtain
            // keys from the same deque at the same time.
            ArrayDeque pool = PooledKey.pool;
            synchronized (pool) {
                pool.offer(key);
            }
            ModelData cached = (ModelData) value;
            if (cached == null) {
                // A fresh key is obtained for the put because the lookup key has already gone back
                // to the pool and may be reused.
                recycler.put(PooledKey.obtain(modelData), modelData);
            } else {
                modelData = cached;
            }
        }
        int timeout = (Integer) options.getValue(TIMEOUT);
        return new LoadResult(modelData, new com.bumptech.glide.load.data.HttpUrlFetcher(modelData, timeout));
    }

    @Override // loader.ModelLoader
    public final boolean handles(Object model) {
        // Every model is accepted here, but a model that is not a ModelData fails at the cast in
        // buildLoadData.
        return true;
    }
}
