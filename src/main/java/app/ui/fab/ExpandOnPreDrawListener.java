/*
 * One-shot pre-draw hook that, before the next frame, updates an ExpandableBehavior from a FAB's
 * expanded flag when the behavior's current state equals the state given at construction.
 */
package app.ui.fab;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import widget.FabHost;

public final class ExpandOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final ExpandableBehavior behavior;
    public final View anchor;
    public final int expandedComponentId;
    public final FabHost fab;

    public ExpandOnPreDrawListener(ExpandableBehavior expandableBehavior, View anchorView, int state, FabHost fabHost) {
        behavior = expandableBehavior;
        anchor = anchorView;
        expandedComponentId = state;
        fab = fabHost;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first, so the check runs exactly once whatever the outcome.
        anchor.getViewTreeObserver().removeOnPreDrawListener(this);
        ExpandableBehavior behavior = this.behavior;
        if (behavior.currentState == expandedComponentId) {
            // fab must be both a View and a FloatingActionButton for these casts; animation is
            // turned off by passing false.
            behavior.onExpandedStateChange((View) fab, anchor, ((FloatingActionButton) fab).expandableWidgetHelper.expanded, false);
        }
        // Returning false cancels the current drawing pass, and the view tree draws on a later
        // pass.
        return false;
    }
}
