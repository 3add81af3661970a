/*
 * Bundles the shadow pieces built for one corner or edge with the matrix that places them. Drawing
 * passes this stored matrix to each child instead of the matrix argument.
 */
package app.printer;

import android.graphics.Canvas;
import android.graphics.Matrix;

import app.shadow.ShadowPaints;

import java.util.ArrayList;

public final class ShadowGroup extends ShadowDrawable {
    public final ArrayList children;
    public final Matrix matrix;

    public ShadowGroup(ArrayList children, Matrix matrix) {
        this.children = children;
        this.matrix = matrix;
    }

    @Override
    public final void draw(Matrix matrix, ShadowPaints paint, int v, Canvas canvas) {
        ArrayList list = children;
        for (Object item : list) {
            // Every element must be a ShadowDrawable, or the cast throws ClassCastException.
            ShadowDrawable node = (ShadowDrawable) item;
            node.draw(this.matrix, paint, v, canvas);
        }
    }
}
