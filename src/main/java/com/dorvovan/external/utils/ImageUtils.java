package com.dorvovan.external.utils;

import android.graphics.Bitmap;

public class ImageUtils {
    public static int toGrayscale(Bitmap arg0) {
        return 0;
    }
    public static int resizeImage(Bitmap arg0, int arg1, int arg2) {
        return 0;
    }
    public static byte[] bitmapToBWPix(Bitmap arg0) {
        return null;
    }
    public static int pixToEscRastBitImageCmd(byte[] arg0) {
        return 0;
    }
}
