/*
 * Abstract ConstraintLayout base implementing LayoutMeasurer. Its protected constructor passes a
 * null context and null attributes to ConstraintLayout, and defaultMode is 0.
 */
package app.layout;

import androidx.constraintlayout.widget.ConstraintLayout;

import layout.LayoutMeasurer;

public abstract class BaseConstraintLayout extends ConstraintLayout implements LayoutMeasurer {
    public static final int defaultMode;

    static {
        defaultMode = 0;
    }

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
