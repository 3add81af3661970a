package app.holder;


/**
 * A pool of bitmaps to reuse: get one of a size and config, or hand one back.
 */
public interface ArrayPool {
    android.graphics.Bitmap getBitmap(int width, int height, android.graphics.Bitmap.Config config);

    void putBitmap(android.graphics.Bitmap bitmap);

    android.graphics.Bitmap getDirtyBitmap(int width, int height, android.graphics.Bitmap.Config config);
}
