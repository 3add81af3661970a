/*
 * Holds the shared Path, Paint objects, colors and gradient stop arrays used to draw shadows. Each
 * color is black with a fixed alpha fraction. The instance initializer gives umbraPaint its color,
 * makes clearPaint fully transparent, and builds a dithered fill paint whose settings spotPaint
 * copies.
 */
package app.shadow;

import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPaints {

    /**
     * Both color arrays start out all 0, which is fully transparent, until a caller fills them.
     * Each array pairs index by index with its positions array of the same length.
     */
    public static final int[] colors3 =
            new int[3];
    public static final float[] positions3 = {0f, 0.5f, 1f};
    public static final int[] colors4 =
            new int[4];
    public static final float[] positions4 = {0, 0, 0.5f, 1f};

    public final Path path = new Path();

    public final Paint clearPaint = new Paint();
    public final Paint umbraPaint = new Paint();
    /**
     * The alpha is truncated to an int: 255 * 0.267 = 68.085, giving 68. The same rule gives
     * penumbra 20 (from 20.4) and ambient 0.
     */
    public final int umbraColor = ColorUtils.setAlphaComponent(0xFF000000, (int) (255 * 0.267f));
    public final int penumbraColor = ColorUtils.setAlphaComponent(0xFF000000, (int) (255 * 0.08f));
    public final int ambientColor = ColorUtils.setAlphaComponent(0xFF000000, (int) (255 * 0.000f));


    public final Paint blurPaint;
    public final Paint spotPaint;

    {
        umbraPaint.setColor(umbraColor);
        clearPaint.setColor(0);

        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);

        // copy of the fill paint
        spotPaint = new Paint(blurPaint);

    }
}
