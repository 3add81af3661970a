/*
 * Loader whose behaviour depends on kind: 0 wraps any object and 1 wraps a File, each with an
 * ObjectKey source key and a ReturnItemsAdapter fetcher. Any other kind handles nothing and builds
 * null. DEFAULT uses kind 0, and the registry's empty loader uses kind 2.
 */
package app.loader;

import app.codec.Options;

import java.io.File;

public final class ObjectLoader implements PasswordTransformationMethod2 {
    public static final ObjectLoader DEFAULT = new ObjectLoader(0);
    public final int kind;

    public ObjectLoader(int i) {
        this.kind = i;
    }

    @Override
    public final LoadResult buildLoadData(Object obj, int i, int i2, Options options) {
        switch (this.kind) {
            case 0:
                return new LoadResult(new j2.ObjectKey(obj), new ReturnItemsAdapter(obj, 1));
            case 1:
                // The cast throws if a kind 1 loader gets anything other than a File.
                File file = (File) obj;
                return new LoadResult(new j2.ObjectKey(file), new ReturnItemsAdapter(file, 0));
            default:
                return null;
        }
    }

    @Override
    public final boolean handles(Object obj) {
        switch (this.kind) {
            case 0:
                return true;
            case 1:
                return true;
            default:
                return false;
        }
    }
}
