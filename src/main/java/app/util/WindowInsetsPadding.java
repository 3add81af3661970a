package app.util;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * The view's padding is replaced, not added to, so padding from the layout is lost once insets
 * arrive. Because the insets are consumed, child views receive none.
 */
public final class WindowInsetsPadding implements View.OnApplyWindowInsetsListener {

    /**
     * Pads the view by the status and navigation bar insets and consumes all insets
     */
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets statusBarsInsets = insets.getInsets(WindowInsets.Type.statusBars());
        Insets navBarsInsets = insets.getInsets(WindowInsets.Type.navigationBars());

        // Pad the sides and bottom by the nav bar insets and the top by the
        // status bar insets so that our content doesn't intersect with the
        // system bars
        v.setPadding(
                navBarsInsets.left,
                statusBarsInsets.top,
                navBarsInsets.right,
                navBarsInsets.bottom
        );

        // consumed insets are not dispatched any further
        return WindowInsets.CONSUMED;
    }
}
