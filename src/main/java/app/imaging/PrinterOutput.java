package app.imaging;

import android.graphics.Bitmap;

import app.holder.ArrayPool;

/** Told while an image is decoded: before its size is read, and once it is decoded. */
public interface PrinterOutput {

    void resetPosition();

    void awaitBitmap(Bitmap bitmap, ArrayPool arrayPool);
}
