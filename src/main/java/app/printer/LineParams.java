package app.printer;

/**
 * The end point of a straight piece of a shape's outline.
 */
public final class LineParams {
    public final float x;
    public final float y;

    public LineParams(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
