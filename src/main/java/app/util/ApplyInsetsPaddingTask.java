package app.util;

import android.app.Activity;
import android.view.View;

/**
 * Posted to the content view by AppUtils.applyEdgeToEdgeInsets once the view is laid out: asks for
 * the window insets again, so the decor view's listener pads for the bars as they now stand
 * (mode 1 right after the listener is installed, 0 on a later refresh).
 */
public final class ApplyInsetsPaddingTask implements Runnable {

    public final Activity activity;
    public final View contentView;
    public final int mode;

    public ApplyInsetsPaddingTask(Activity activity, View contentView, int mode) {
        this.activity = activity;
        this.contentView = contentView;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!activity.isFinishing())
            activity.getWindow().getDecorView().requestApplyInsets();
    }
}
