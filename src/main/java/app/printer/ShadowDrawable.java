package app.printer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import app.shadow.ShadowPaints;

/**
 * One piece of a shape's shadow, drawn with the given transform, paints and shadow size.
 */
public abstract class ShadowDrawable {
    public abstract void draw(Matrix matrix, ShadowPaints paint, int v, Canvas canvas);
}
