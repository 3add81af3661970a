/*
 * Draws the soft shadow of one rounded corner as a radial gradient confined to an arc, taking
 * geometry from ArcParams and colors, Path and Paint objects from ShadowPaints. A negative sweep
 * keeps the arc bounds and runs the gradient outward from transparent to umbra. Otherwise the
 * bounds grow by the shadow width v, the color order is reversed and the original slice is clipped
 * out. The shared static color and position arrays are overwritten on every call.
 */
package app.printer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import app.shadow.ShadowPaints;

public final class CornerShadow extends ShadowDrawable {
    public final ArcParams shadowParams;

    public CornerShadow(ArcParams shadowParams) {
        this.shadowParams = shadowParams;
    }

    @Override
    public final void draw(Matrix matrix, ShadowPaints paint, int v, Canvas canvas) {
        ArcParams p = shadowParams;
        float startAngle = p.startAngle;
        float sweepAngle = p.sweepAngle;
        RectF arcBounds = new RectF(p.left, p.top, p.right, p.bottom);
        Paint gradientPaint = paint.blurPaint;
        boolean isConvex = sweepAngle < 0;
        Path arcPath = paint.path;
        int[] colors = ShadowPaints.colors4;
        if (isConvex) {
            colors[0] = 0;
            colors[1] = paint.ambientColor;
            colors[2] = paint.penumbraColor;
            colors[3] = paint.umbraColor;
        } else {
            arcPath.rewind();
            arcPath.moveTo(arcBounds.centerX(), arcBounds.centerY());
            arcPath.arcTo(arcBounds, startAngle, sweepAngle);
            arcPath.close();
            // Insetting by -v enlarges the bounds by v on every side, so the band of width v lies
            // outside the original arc.
            float innerRadius = -v;
            arcBounds.inset(innerRadius, innerRadius);
            colors[0] = 0;
            colors[1] = paint.umbraColor;
            colors[2] = paint.penumbraColor;
            colors[3] = paint.ambientColor;
        }

        float spreadX = arcBounds.width() / 2.0f;
        // A zero or negative radius cannot make a RadialGradient, so nothing is drawn.
        if (spreadX <= 0) {
            return;
        }
        // Fraction of the radius where the band starts: bounds 100 wide with v = 10 give radius
        // 50, ratio 0.8, and a middle stop of 0.9.
        float ratio = 1.0f - ((float) v / spreadX);
        ShadowPaints.positions4[1] = ratio;
        ShadowPaints.positions4[2] = ratio + (1.0f - ratio) / 2.0f;
        RadialGradient shader = new RadialGradient(arcBounds.centerX(), arcBounds.centerY(), spreadX, colors, ShadowPaints.positions4, Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
        canvas.save();
        canvas.concat(matrix);
        // Scaling y by height over width stretches the circular gradient into the arc's ellipse.
        float scaleY = arcBounds.height() / arcBounds.width();
        canvas.scale(1, scaleY);
        if (!isConvex) {
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, paint.clearPaint);
        }
        canvas.drawArc(arcBounds, startAngle, sweepAngle, true, gradientPaint);
        canvas.restore();
    }
}
