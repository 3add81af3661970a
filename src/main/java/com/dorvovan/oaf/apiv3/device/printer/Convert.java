/*
 * Measures and draws printer text. It gives the width of a string or of one character and the line
 * height under a Paint and PrinterData, and draws a line of the given height into a Bitmap through
 * a Canvas.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public interface Convert {
    int getTextWidth(Paint paint, PrinterData data, String text);
    int getFontWidth(Paint paint, PrinterData data, char c);
    int getTextHeight(Paint paint, PrinterData data);
    void drawToBitmap(Bitmap bitmapOri, Canvas c, Paint paint, int lineHeight, PrinterData data);
}
