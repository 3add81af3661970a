package app.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import app.alert.DialogBuilder;

import app.dialog.AlertParams;

import app.product3.ProductDetailFragment;

import app.widget.DismissRunnable;
import app.widget.PopupHelper;

import eu.ralsaren.pantheonra.uicomponents.HelpEditText;

import si.a1.blagajna.R;

/**
 * Touch listener shared by several views; the kind selects the handling.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // kind 0 handles the HelpEditText help icon, 1 the PopupHelper press-and-hold, and any
        // other value marks the product picture as reset; target must match the kind.
        switch (kind) {
            case 0:
            {
                // a tap released over the right compound drawable opens the help dialog
                HelpEditText editText = (HelpEditText)target;
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    int left = HelpEditText.getLeftOnScreen(view);
                    // Raw screen coordinates minus the view's screen left give an x relative to
                    // the field.
                    float x = motionEvent.getRawX() - left;
                    float iconStart = 0.0F;
                    // Without a right compound drawable, the lookup fails and iconStart stays 0,
                    // so any release opens the help.
                    try {
                        iconStart = HelpEditText.getEditText(editText).getRight()
                                - HelpEditText.getEditText(editText).getCompoundDrawables()[2].getBounds().width();
                    } catch (Exception e) {
                        // no right drawable, keep 0
                    }
                    if (x >= iconStart) {
                        HelpEditText text = HelpEditText.getEditText(editText);
                        DialogBuilder builder = new DialogBuilder(text.context, R.style.AppCompatAlertDialogStyle);
                        String title = text.helpTitle;
                        AlertParams params = (AlertParams)builder.params;
                        params.title = title;
                        params.message = text.helpMessage;
                        params.positiveButtonText = "OK";
                        params.positiveButtonListener = null;
                        builder.create().show();
                        // The release is consumed so the field does not also handle it.
                        return true;
                    }
                }
                // Other touches are left unconsumed so that normal editing keeps working.
                return false;
            }
            case 1:
            {
                // a press inside the popup schedules the runnable, a release cancels it
                PopupHelper helper = (PopupHelper)target;
                DismissRunnable runnable = helper.dismissRunnable;
                Handler handler = helper.handler;
                PopupWindow popup = helper.popup;
                int action = motionEvent.getAction();
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                // Only a press inside the popup's bounds schedules the runnable, after 250 ms; a
                // release within that time removes it again.
                if (action == MotionEvent.ACTION_DOWN && popup != null && popup.isShowing() && x >= 0 && x < popup.getWidth() && y >= 0
                        && y < popup.getHeight()) {
                    handler.postDelayed(runnable, 250L);
                } else if (action == MotionEvent.ACTION_UP) {
                    handler.removeCallbacks(runnable);
                }
                // Never consumes the event, so the view still receives it.
                return false;
            }
            default:
            {
                ProductDetailFragment fragment = (ProductDetailFragment)target;
                // Sets the flag only; the touch is not consumed.
                fragment.isPictureReset = true;
                return false;
            }
        }
    }
}
