/*
 * Reads elevation-overlay settings from the context's theme once, at construction, into final
 * fields: screen density, whether the overlay is on, and the overlay and surface colours.
 */
package app.elevation;

import android.content.Context;
import android.util.TypedValue;

import si.a1.blagajna.R;

import app.protocol.MessageUtils;

public final class ElevationOverlayParams {
    public final boolean enabled;
    public final int overlayColor;
    public final int surfaceColor;

    public final float density;

    public ElevationOverlayParams(Context context) {
        int fallbackColor;
        this.density = context.getResources().getDisplayMetrics().density;
        TypedValue enabledValue = MessageUtils.resolveThemeValue(context, R.attr.elevationOverlayEnabled);
        // Only a resolved boolean attribute with a non-zero value turns the overlay on; a missing
        // attribute or one of any other type leaves it off, and missing colours fall back to 0.
        this.enabled = enabledValue != null && enabledValue.type == TypedValue.TYPE_INT_BOOLEAN && enabledValue.data != 0;
        TypedValue overlayValue = MessageUtils.resolveThemeValue(context, R.attr.elevationOverlayColor);
        if (overlayValue != null) {
            fallbackColor = overlayValue.data;
        } else {
            fallbackColor = 0;
        }
        this.overlayColor = fallbackColor;
        TypedValue surfaceValue = MessageUtils.resolveThemeValue(context, R.attr.colorSurface);
        this.surfaceColor = surfaceValue != null ? surfaceValue.data : 0;
    }
}
