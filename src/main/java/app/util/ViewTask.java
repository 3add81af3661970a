/*
 * Runnable that defers AppUtils.applyActionBarPadding for the given activity and view until run()
 * executes; every kind value leads to the same call.
 */
package app.util;

import android.app.Activity;
import android.view.View;

public final class ViewTask implements Runnable {

    public final Activity activity;
    public final View view;
    public final int kind;

    public ViewTask(Activity activity, View view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AppUtils.applyActionBarPadding(activity, view);
                break;
            default:
                AppUtils.applyActionBarPadding(activity, view);
                break;
        }
    }

}
