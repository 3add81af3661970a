/*
 * Applies the materialThemeOverlay attribute to a context by wrapping it in a ContextThemeWrapper,
 * then layers the view's own theme on top. The view's theme is android:theme, or the app theme
 * attribute if that is absent. The method returns the original context when there is no overlay,
 * or when the context is already a wrapper using that overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import si.a1.blagajna.R;

public abstract class ThemeOverlayUtils {
    public static final int[] THEME_ATTRS;
    public static final int[] THEME_OVERLAY_ATTRS;

    static {
        // Index 0 holds the platform android:theme and index 1 the app's theme attribute;
        // applyThemeOverlay reads them in that order.
        THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
        THEME_OVERLAY_ATTRS = new int[]{R.attr.materialThemeOverlay};
    }

    // Wraps the context with the overlay theme unless it is already wrapped with the same one.
    public static Context applyThemeOverlay(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        // An overlay id of 0 means no overlay is set, and the context is returned unchanged.
        int overlayId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        boolean isWrapper = context instanceof ContextThemeWrapper;
        boolean needsWrap = true;
        // This check stops a context that already carries this overlay from being wrapped again on
        // repeated calls.
        if (isWrapper && ((ContextThemeWrapper)context).getThemeResId() == overlayId) {
            needsWrap = false;
        }
        if (overlayId != 0 && needsWrap) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, overlayId);
            // The theme attributes are read from the original context and attribute set, not from
            // the new wrapper.
            typedArray = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
            int themeId = typedArray.getResourceId(0, 0);
            int appThemeId = typedArray.getResourceId(1, 0);
            typedArray.recycle();
            // android:theme takes priority, and the app theme attribute is used only when it is
            // missing.
            if (themeId == 0) {
                themeId = appThemeId;
            }
            if (themeId != 0) {
                // Because force is true, the view's theme overrides any overlay values that both
                // styles define.
                wrapper.getTheme().applyStyle(themeId, true);
            }
            return wrapper;
        }
        return context;
    }
}
