package bitmap;

import android.graphics.Bitmap;

import app.holder.ArrayPool;
import app.imaging.BitmapResource;

/**
 * Wraps a bitmap as a pooled resource; no bitmap gives no resource.
 */
public final class BitmapUtils {
    public static BitmapResource obtain(Bitmap bitmap, ArrayPool pool) {
        if (bitmap == null) {
            return null;
        }
        return new BitmapResource(bitmap, pool);
    }
}
