/*
 * Immutable result of building load data: a source key, a fetcher and a list of alternate keys
 * that is always empty.
 */
package app.loader;

import com.bumptech.glide.load.data.e_2;

import java.util.Collections;
import java.util.List;

import k2.Preconditions;
import app.codec.CacheKey;

public final class LoadResult {
    public final List alternateKeys;
    public final e_2 fetcher;
    public final CacheKey sourceKey;

    public LoadResult(CacheKey sourceKey, e_2 fetcher) {
        // The alternate key list is always the shared empty list, so its check can never fail;
        // only the key and fetcher checks depend on the caller.
        List list = Collections.EMPTY_LIST;
        Preconditions.checkNotNull(sourceKey, "Argument must not be null");
        this.sourceKey = sourceKey;
        Preconditions.checkNotNull(list, "Argument must not be null");
        this.alternateKeys = list;
        Preconditions.checkNotNull(fetcher, "Argument must not be null");
        this.fetcher = fetcher;
    }
}
