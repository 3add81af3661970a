/*
 * Handles a press on a button by acting immediately and scheduling a delayed repeat. Mode 0
 * dismisses a dialog, and any other mode does a backspace on a numpad dialog's display.
 */
package app.document.scan;

import app.holder.DeferredTask;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import app.dialog.NumpadDialogFragment;

import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class RepeatTouchListener
        implements View.OnTouchListener {

    public final int mode;

    public View touchedView;

    public final View.OnCreateContextMenuListener target;

    public final DeferredTask repeatRunnable;

    public RepeatTouchListener(View.OnCreateContextMenuListener target, int mode) {
        this.mode = mode;

        this.target = target;
        // The deferred task is built around this listener and is posted by onTouch on each press.
        this.repeatRunnable = new DeferredTask(this, 15);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchedView = view;
            this.handleClick(view);
            // repeats the action while the view stays pressed
            this.touchedView.postDelayed(this.repeatRunnable, 500);
        }
        // Returning false leaves the event unconsumed, so the view's own click and pressed-state
        // handling still run.
        return false;
    }

    public final void handleClick(View view) {
        NumpadDialogFragment numpadDialogFragment;

        // The cast of target depends on mode: 0 expects a Dialog and any other value a
        // NumpadDialogFragment.
        switch (this.mode) {
            case 0:
                ((Dialog) this.target).dismiss();
                break;
            default:
                numpadDialogFragment = (NumpadDialogFragment) this.target;
                String viewText = ViewUtil.getViewText(numpadDialogFragment.getView(), R.id.textDisplay);
                // An empty display leaves everything unchanged and plays no sound.
                if (!TextUtils.isEmpty((CharSequence) viewText)) {
                    // When the flag is set, the first key clears the whole display, e.g. "125"
                    // becomes "" rather than "12", and the flag is reset.
                    if (numpadDialogFragment.clearOnNextKey) {
                        numpadDialogFragment.clearOnNextKey = false;
                        ViewUtil.setViewText(numpadDialogFragment.getView(), R.id.textDisplay, null);
                    }
                    else {
                        viewText = viewText.substring(0, viewText.length() - 1);
                        ViewUtil.setViewText(numpadDialogFragment.getView(), R.id.textDisplay, viewText);
                    }
                    // Effect 0 is SoundEffectConstants.CLICK.
                    view.playSoundEffect(0);
                    break;
                }
                break;
        }
    }
}
