/*
 * Decodes a bitmap, stores its pixels as a deflated RGB image object at construction, and draw
 * paints it on a page and records it there so closePage lists it among the page's resources.
 */
package pdflib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * An image (PNG or JPEG) placed at (x, y), its top left corner, one point a pixel times the
 * scale.
 */
public final class PdfImage {
    public final int imageObject;
    public final int width;
    public final int height;
    public float x;
    public float y;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public PdfImage(ItemClickListener writer, InputStream stream) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    // Row by row from the top, three bytes a pixel; alpha is dropped.
                    int pixel = bitmap.getPixel(column, row);
                    deflater.write((pixel >> 16) & 0xff);
                    deflater.write((pixel >> 8) & 0xff);
                    deflater.write(pixel & 0xff);
                }
            }
        }
        // The deflater is closed by now, so rgb holds all compressed data.
        imageObject = writer.addStream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
    }

    public void draw(ListMenuPresenter page) {
        page.images.add(this);
        float drawnWidth = width * scaleX;
        float drawnHeight = height * scaleY;
        // The matrix stretches the unit image square to the drawn size with its bottom-left corner
        // converted to PDF's y: y 100, height 50 on an 842-point page gives 692. q and Q keep the
        // matrix from later drawing.
        page.write(String.format(Locale.US, "q %.3f 0 0 %.3f %.3f %.3f cm /Im%d Do Q\n", drawnWidth, drawnHeight, x,
                page.pageHeight - y - drawnHeight, imageObject));
    }
}
