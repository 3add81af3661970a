/*
 * Draws the straight shadow strip along one edge, from (startX, startY) to the point in
 * LineParams, as a linear gradient running from ambient on the outer side to umbra at the edge.
 * The canvas is moved to the start point and rotated to the edge's direction, so the strip can be
 * drawn axis-aligned.
 */
package app.printer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import app.shadow.ShadowPaints;

public final class EdgeShadow extends ShadowDrawable {
    public final LineParams edgeParams;
    public final float startX;
    public final float startY;

    public EdgeShadow(LineParams edgeParams, float startX, float startY) {
        this.edgeParams = edgeParams;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public final void draw(Matrix matrix, ShadowPaints paint, int v, Canvas canvas) {
        LineParams p = edgeParams;
        // Edge length: for an edge from (0,0) to (30,40) it is 50, and computeAngle gives about
        // 53.13 degrees.
        float dy = (float) Math.hypot(p.y - startY, p.x - startX);
        RectF strip = new RectF(0, 0, dy, 0);
        Matrix combined = new Matrix(matrix);
        combined.preTranslate(startX, startY);
        combined.preRotate(computeAngle());
        float baseHeight = strip.bottom + v;
        strip.bottom = baseHeight;
        // The strip now spans y from -v to 0, one shadow width on the negative-y side of the edge.
        strip.offset(0, -v);
        ShadowPaints.colors3[0] = paint.ambientColor;
        ShadowPaints.colors3[1] = paint.penumbraColor;
        ShadowPaints.colors3[2] = paint.umbraColor;
        Paint spotPaint = paint.spotPaint;
        spotPaint.setShader(new LinearGradient(strip.left, strip.top, strip.left, strip.bottom, ShadowPaints.colors3, ShadowPaints.positions3, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(combined);
        canvas.drawRect(strip, spotPaint);
        canvas.restore();
    }

    public final float computeAngle() {
        LineParams p = edgeParams;
        // atan of the slope keeps the angle between -90 and 90 degrees. For a vertical edge the
        // float division gives an infinity, and the angle comes out as plus or minus 90.
        double bu = Math.atan((p.y - startY) / (p.x - startX));
        return (float) Math.toDegrees(bu);
    }
}
