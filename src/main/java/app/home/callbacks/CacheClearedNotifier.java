/*
 * Acts on a boolean result in one of two ways, chosen by mode. In mode 0 it tells a HomeActivity
 * whether clearing the cache succeeded; HomeBackgroundTask posts it this way after deleting the
 * cache directories. Any other mode uses the flag to reschedule a delayed runnable held by a
 * FinishInvoiceViewModel.
 */
package app.home.callbacks;

import android.app.Activity;
import android.os.Handler;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.util.ViewUtil;

import si.a1.blagajna.R;

import app.tasks.DelayedRunnable;

import app.receiver.FinishInvoiceViewModel;

/**
 * Runnable with a boolean flag: cache-clear result toast (mode 0) or
 * rescheduling of a delayed runnable (other modes).
 */
public final class CacheClearedNotifier implements Runnable {

    // 0 = HomeActivity cache toast, other = repost FinishInvoiceViewModel delayed runnable
    public final int mode;
    /**
     * Cast in run to HomeActivity in mode 0 and to FinishInvoiceViewModel otherwise, so the object
     * passed must match the mode or run throws ClassCastException.
     */
    public final Object target;
    public final boolean cacheCleared;

    public CacheClearedNotifier(Object target, boolean cacheCleared, int mode) {
        this.mode = mode;
        this.target = target;
        this.cacheCleared = cacheCleared;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                Activity activity = (HomeActivity) target;
                // No toast is shown once the activity is finishing or destroyed, because the clear
                // can end after the screen is gone.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (!cacheCleared) {
                        ViewUtil.showShortToastResource(R.string.toast_failed_cache_cleared);
                    } else {
                        ViewUtil.showShortToast(R.string.toast_cache_cleared);
                        Log.log(3, "Home", "App cache cleared");
                    }
                }
                return;
            default:
                FinishInvoiceViewModel vm = (FinishInvoiceViewModel) target;
                Handler handler = (Handler) vm.helper;
                // Only a false flag reschedules. Removing the runnable first leaves exactly one
                // pending post, so repeated calls restart the 400 ms wait instead of stacking
                // runs.
                if (!cacheCleared) {
                    handler.removeCallbacks((DelayedRunnable) vm.adapter);
                    handler.postDelayed((DelayedRunnable) vm.adapter, 400L);
                }
                return;
        }
    }
}
