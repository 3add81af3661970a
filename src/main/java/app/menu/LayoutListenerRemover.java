/*
 * Removes a popup's global layout listener once the anchor view is detached from its window, then
 * unregisters itself from that view. The kind field picks how owner is cast: 0 means
 * CascadingPopup, and any other value means MenuPopup. Both branches read the popup's treeObserver
 * field and may replace it before removing the popup's globalLayoutListener.
 */
package app.menu;

import app.holder.DelayedAction;

import android.view.View;
import android.view.ViewTreeObserver;

public final class LayoutListenerRemover implements View.OnAttachStateChangeListener {
    public final int kind;
    public final DelayedAction owner;

    public LayoutListenerRemover(DelayedAction owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (this.kind) {
            case 0: handleAttach(view); break;
            default: handleAttach(view); break;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (this.kind) {
            case 0: {
                CascadingPopup popup = (CascadingPopup) this.owner;
                ViewTreeObserver observer = popup.treeObserver;
                if (observer != null) {
                    // An observer that is no longer alive cannot be used, so the view's current
                    // observer replaces the stored one before the listener is removed.
                    if (!observer.isAlive()) {
                        popup.treeObserver = view.getViewTreeObserver();
                    }
                    popup.treeObserver.removeGlobalOnLayoutListener(popup.globalLayoutListener);
                }
                // Unregistering here means detach handling runs only once for each time this
                // listener is registered.
                view.removeOnAttachStateChangeListener(this);
                break;
            }
            default: {
                MenuPopup popup = (MenuPopup) this.owner;
                ViewTreeObserver observer = popup.treeObserver;
                if (observer != null) {
                    if (!observer.isAlive()) {
                        popup.treeObserver = view.getViewTreeObserver();
                    }
                    popup.treeObserver.removeGlobalOnLayoutListener(popup.globalLayoutListener);
                }
                view.removeOnAttachStateChangeListener(this);
                break;
            }
        }
    }

    private void handleAttach(View view) { }

    private void handleDetach(View view) { }
}
