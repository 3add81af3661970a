/*
 * Passes sweepValue × length together with 180 and 90 to arcTo, then draws a line to (sweepValue ×
 * length, 0), because sin 90° is 1 and sin 0° is 0. For example, length 2 and sweep 0.5 end the
 * line at (1, 0).
 */
package app.printer;

import app.syratra.AppUtils;

public final class ArcMovePath extends AppUtils {

    @Override
    public final void drawText(CornerPath path, float length, float sweepValue) {
        path.arcTo(sweepValue * length, 180.0f, 90.0f);
        path.lineTo((float) ((Math.sin(Math.toRadians(90.0f)) * ((double) sweepValue)) * ((double) length)), (float) ((Math.sin(Math.toRadians(0.0f)) * ((double) sweepValue)) * ((double) length)));
    }
}
