/*
 * Accepts media Uris only on API 29 and newer, and turns each one into a load request. The
 * request's key is a UriFetcher wrapping the Uri. Its fetcher is a ReturnItemsAdapter that gets
 * the application context, the file and stream loaders, the requested size, the options and the
 * data class.
 */
package app.imageloader;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.codec.Options;

import app.loader.LoadResult;
import loader.ModelLoader;

import app.protocol.DiffHelper;

import fetcher.UriFetcher;

/**
 * Model loader for media {@link Uri}s on API 29 and newer. The loading is done by a
 * {@link ReturnItemsAdapter} that gets both delegate loaders and {@link #dataClass}.
 */
public final class UriModelLoader implements ModelLoader {
    public final Context appContext;
    public final ModelLoader fileLoader;
    public final Class dataClass;
    public final ModelLoader streamLoader;

    public UriModelLoader(Context context, ModelLoader fileLoader, ModelLoader streamLoader, Class dataClass) {
        // The application context is stored rather than the context passed in, so the loader does
        // not hold on to a short-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
        this.fileLoader = fileLoader;
        this.streamLoader = streamLoader;
        this.dataClass = dataClass;
    }

    @Override // loader.ModelLoader
    public final LoadResult buildLoadData(Object model, int width, int height, Options options) {
        Uri uri = (Uri) model;
        UriFetcher key = new UriFetcher(uri);
        Object shared = ReturnItemsAdapter.shared;
        Class c = this.dataClass;
        // Width, height and options are passed through unchanged, so any size or option handling
        // is left to ReturnItemsAdapter.
        ReturnItemsAdapter fetcher = new ReturnItemsAdapter(this.appContext, this.fileLoader, this.streamLoader, uri, width, height, options, c);
        return new LoadResult(key, fetcher);
    }

    @Override // loader.ModelLoader
    public final boolean handles(Object model) {
        Uri uri = (Uri) model;
        // The SDK check comes first, so isMediaUri is called only on API 29 and newer. A model
        // that is not a Uri fails at the cast.
        return Build.VERSION.SDK_INT >= 29 && DiffHelper.isMediaUri(uri);
    }
}
