package app.imaging;

import android.graphics.Bitmap;

import app.engine.Resource;
import app.holder.ArrayPool;

/**
 * A bitmap in use; recycling it hands it back to the bitmap pool.
 */
public final class BitmapResource implements Resource {
    public final Bitmap bitmap;
    public final ArrayPool pool;

    public BitmapResource(Bitmap bitmap, ArrayPool pool) {
        this.bitmap = bitmap;
        this.pool = pool;
    }

    @Override
    public Object get() {
        return bitmap;
    }

    @Override
    public void recycle() {
        pool.putBitmap(bitmap);
    }
}
