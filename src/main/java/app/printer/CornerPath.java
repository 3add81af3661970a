package app.printer;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * A piece of a shape's outline in its own coordinates: it starts at (0, startY), runs through
 * straight lines and records the shadow pieces along the way. Shadow angles are in degrees, 270
 * pointing up.
 */
public final class CornerPath {
    public float startY;
    public float endX;
    public float endY;
    public float currentShadowAngle;
    public float endShadowAngle;
    public final ArrayList<LineParams> lines = new ArrayList<>();
    public final ArrayList<ShadowDrawable> shadowOperations = new ArrayList<>();

    public CornerPath() {
        reset(0, 270, 0);
    }

    /** Starts over at (0, startY); the shadow begins at startAngle and ends sweep degrees later. */
    public void reset(float startY, float startAngle, float sweep) {
        this.startY = startY;
        endX = 0;
        endY = startY;
        currentShadowAngle = startAngle;
        endShadowAngle = (startAngle + sweep) % 360;
        lines.clear();
        shadowOperations.clear();
    }

    /** A corner that starts at (0, startY) with its shadow turning from startAngle by sweep. */
    public void arcTo(float startY, float startAngle, float sweep) {
        reset(startY, startAngle, sweep);
    }

    public void lineTo(float x, float y) {
        LineParams line = new LineParams(x, y);
        EdgeShadow shadow = new EdgeShadow(line, endX, endY);
        float angle = shadow.computeAngle() + 270;
        addConnectingShadow(angle);
        shadowOperations.add(shadow);
        currentShadowAngle = angle;
        lines.add(line);
        endX = x;
        endY = y;
    }

    /** Fills the turn from the current shadow angle to the given one with a corner shadow. */
    public void addConnectingShadow(float angle) {
        if (currentShadowAngle == angle) {
            return;
        }
        float sweep = ((angle - currentShadowAngle) + 360) % 360;
        if (sweep > 180) {
            return;
        }
        ArcParams arc = new ArcParams(endX, endY, endX, endY);
        arc.startAngle = currentShadowAngle;
        arc.sweepAngle = sweep;
        shadowOperations.add(new CornerShadow(arc));
        currentShadowAngle = angle;
    }

    /** Appends the lines, mapped through the matrix, to the path. */
    public void applyToPath(Matrix matrix, Path path) {
        float[] point = new float[2];
        for (LineParams line : lines) {
            point[0] = line.x;
            point[1] = line.y;
            matrix.mapPoints(point);
            path.lineTo(point[0], point[1]);
        }
    }
}
