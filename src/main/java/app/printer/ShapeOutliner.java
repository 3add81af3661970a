/*
 * Builds the outline of a rectangle whose corners are shaped by per-corner treatments and sizes
 * from a ProgressController, writing it into the caller's Path. When a listener is given, it also
 * stores a shadow drawable for each corner and edge in the listener's InvoiceItem2 delegate. Each
 * corner is built in a local frame, then placed by a matrix that translates to a frame corner and
 * rotates by a multiple of 90 degrees. Edges join one corner's end to the next corner's start.
 */
package app.printer;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import app.syratra.AppUtils;
import fiscal.rs.RsPrinterAdapter;

import java.util.ArrayList;

public final class ShapeOutliner {

    /**
     * Indexed 0 top-right, 1 bottom-right, 2 bottom-left, 3 top-left, which is clockwise around
     * the frame.
     */
    public final CornerPath[] corners = new CornerPath[4];
    public final Matrix[] cornerMatrices = new Matrix[4];
    public final Matrix[] edgeMatrices = new Matrix[4];
    public final PointF tempPoint = new PointF();
    public final Path edgePath = new Path();
    public final Path rectPath = new Path();
    public final CornerPath edge = new CornerPath();
    public final float[] tempCoords = new float[2];
    public final float[] tempCoords2 = new float[2];
    public final Path cornerPath = new Path();
    public final Path scratchPath = new Path();
    /**
     * Always true, since the constructor is its only writer; it gates the edge intersection test
     * in buildPath.
     */
    public final boolean shadowsEnabled;

    public ShapeOutliner() {
        shadowsEnabled = true;
        for (int i = 0; i < 4; i++) {
            corners[i] = new CornerPath();
            cornerMatrices[i] = new Matrix();
            edgeMatrices[i] = new Matrix();
        }
    }

    public final void buildPath(ProgressController top, float progress, RectF frame,
            RsPrinterAdapter listener, Path out) {
        // All three paths are rewound because these fields keep content from the previous call.
        out.rewind();
        edgePath.rewind();
        rectPath.rewind();
        rectPath.addRect(frame, Path.Direction.CW);

        for (int i = 0; i < 4; i++) {
            ReportWriter ds = i == 1 ? top.bottomRightCornerSize : i == 2 ? top.bottomLeftCornerSize : i == 3 ? top.topLeftCornerSize : top.topRightCornerSize;
            AppUtils transformer = i == 1 ? top.bottomRightCorner : i == 2 ? top.bottomLeftCorner : i == 3 ? top.topLeftCorner : top.topRightCorner;
            transformer.drawText(corners[i], progress, ds.getCornerSize(frame));

            // Rotations of 90, 180, 270 and 360 degrees for corners 0 to 3 turn each local frame
            // toward its part of the rectangle.
            float angle = (i + 1) * 90;
            cornerMatrices[i].reset();
            switch (i) {
                case 3: tempPoint.set(frame.left, frame.top); break;
                case 2: tempPoint.set(frame.left, frame.bottom); break;
                case 1: tempPoint.set(frame.right, frame.bottom); break;
                default: tempPoint.set(frame.right, frame.top); break;
            }
            cornerMatrices[i].setTranslate(tempPoint.x, tempPoint.y);
            cornerMatrices[i].preRotate(angle);
            tempCoords[0] = corners[i].endX;
            tempCoords[1] = corners[i].endY;
            // The corner's end point, in frame coordinates, becomes the origin of the following
            // edge, which keeps the same rotation.
            cornerMatrices[i].mapPoints(tempCoords);

            edgeMatrices[i].reset();
            edgeMatrices[i].setTranslate(tempCoords[0], tempCoords[1]);
            edgeMatrices[i].preRotate(angle);
        }

        for (int i = 0; i < 4; i++) {
            tempCoords[0] = 0f;
            tempCoords[1] = corners[i].startY;
            cornerMatrices[i].mapPoints(tempCoords);
            // The first corner's start opens the contour; each later start draws a line from the
            // current point.
            if (i == 0) {
                out.moveTo(tempCoords[0], tempCoords[1]);
            } else {
                out.lineTo(tempCoords[0], tempCoords[1]);
            }
            corners[i].applyToPath(cornerMatrices[i], out);
            if (listener != null) {
                CornerPath node = corners[i];
                Matrix m = cornerMatrices[i];
                InvoiceItem2 snap = (InvoiceItem2) listener.delegate;
                snap.shadowFlags.set(i, false);
                ShadowDrawable[] ref = snap.cornerShadows;
                node.addConnectingShadow(node.endShadowAngle);
                // The matrix and the operation list are copied because cornerMatrices and corners
                // are reused on the next call.
                Matrix copy = new Matrix(m);
                ArrayList list = new ArrayList(node.shadowOperations);
                ref[i] = new ShadowGroup(list, copy);
            }
            int next = (i + 1) % 4;
            tempCoords[0] = corners[i].endX;
            tempCoords[1] = corners[i].endY;
            cornerMatrices[i].mapPoints(tempCoords);
            tempCoords2[0] = 0f;
            tempCoords2[1] = corners[next].startY;
            cornerMatrices[next].mapPoints(tempCoords2);
            float edgeLen = (float) Math.hypot(tempCoords[0] - tempCoords2[0],
                    tempCoords[1] - tempCoords2[1]);
            // The edge spans from corner i's end to the next corner's start, shortened by 0.001
            // and never negative: points 80 apart give 79.999, and coincident points give 0.
            float shadowLen = Math.max(edgeLen - 0.001f, 0);
            float[] point = tempCoords;
            point[0] = corners[i].endX;
            point[1] = corners[i].endY;
            cornerMatrices[i].mapPoints(point);
            float depth = (i == 1 || i == 3)
                    ? Math.abs(frame.centerX() - tempCoords[0])
                    : Math.abs(frame.centerY() - tempCoords[1]);

            CornerPath line = edge;
            line.reset(0, 270, 0);
            line.lineTo(shadowLen, 0);
            Path part = cornerPath;
            part.reset();
            line.applyToPath(edgeMatrices[i], part);

            // hasIntersection replaces part with an intersection, and the second test runs only if
            // the first is false, on the already changed path. An edge that meets a corner goes
            // into edgePath as its own subpath, to be merged later; any other edge continues the
            // contour in out.
            if (shadowsEnabled && (hasIntersection(part, i) || hasIntersection(part, next))) {
                part.op(part, rectPath, Path.Op.DIFFERENCE);
                tempCoords[0] = 0;
                tempCoords[1] = line.startY;
                edgeMatrices[i].mapPoints(tempCoords);
                edgePath.moveTo(tempCoords[0], tempCoords[1]);
                line.applyToPath(edgeMatrices[i], edgePath);
            } else {
                line.applyToPath(edgeMatrices[i], out);
            }
            if (listener != null) {
                Matrix m = edgeMatrices[i];
                InvoiceItem2 snap = (InvoiceItem2) listener.delegate;
                // Edges use slots 4 to 7 of shadowFlags, after the four corner slots.
                snap.shadowFlags.set(i + 4, false);
                ShadowDrawable[] ref = snap.edgeShadows;
                line.addConnectingShadow(line.endShadowAngle);
                Matrix copy = new Matrix(m);
                ArrayList list = new ArrayList(line.shadowOperations);
                ref[i] = new ShadowGroup(list, copy);
            }
        }
        out.close();
        edgePath.close();
        // The union runs only when at least one edge went to edgePath.
        if (!edgePath.isEmpty()) {
            out.op(edgePath, Path.Op.UNION);
        }
    }

    /**
     * Fills scratchPath with corner i in frame coordinates and intersects part with it, so part is
     * modified. Returns true when the bounds of the result are not empty.
     */
    public final boolean hasIntersection(Path part, int i) {
        scratchPath.reset();
        corners[i].applyToPath(cornerMatrices[i], scratchPath);
        RectF bounds = new RectF();
        part.computeBounds(bounds, true);
        scratchPath.computeBounds(bounds, true);
        part.op(scratchPath, Path.Op.INTERSECT);
        part.computeBounds(bounds, true);
        return !bounds.isEmpty() || bounds.width() > 1. && bounds.height() > 1.;
    }
}
