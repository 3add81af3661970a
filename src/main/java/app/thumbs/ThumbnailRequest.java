/*
 * Bundles what a thumbnail load needs: a ThumbnailQuery, an ArrayPool, a ContentResolver and a
 * pending list.
 */
package app.thumbs;

import app.holder.ArrayPool;

import android.content.ContentResolver;

import java.util.ArrayList;

public final class ThumbnailRequest {
    public final ThumbnailQuery query;
    public final ArrayPool bitmapLoader;
    public final ContentResolver resolver;
    public final ArrayList pending;

    public ThumbnailRequest(ArrayList arrayList, ThumbnailQuery query, ArrayPool bitmapLoader, ContentResolver contentResolver) {
        this.query = query;
        this.bitmapLoader = bitmapLoader;
        this.resolver = contentResolver;
        // The list is kept by reference, so later changes made through either holder are seen by
        // both.
        this.pending = arrayList;
    }
}
