/*
 * Does background work for HomeActivity, chosen by mode: it requests write access to external
 * storage, or it deletes the app's cache and code_cache directories. The cache path clears the
 * activity's syncInProgress flag whether deleting succeeded or not. It then posts a
 * CacheClearedNotifier in mode 0 to the UI thread to show the outcome.
 */
package app.home.callbacks;

import android.os.Build;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work for HomeActivity: permission request (mode 0) and cache clearing (other modes).
 */
public final class HomeBackgroundTask implements Runnable {

    // 0 = request permissions, other = clear cache
    public final int mode;
    public final HomeActivity activity;

    public HomeBackgroundTask(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // A permission request needs a live activity, so a finishing or destroyed one is
                // logged and skipped.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    Log.log(5, "Home", "Skipping permission request (activity not valid)");
                    return;
                }
                // The write permission is requested only below Android 11 (API 30), with 100 as
                // the request code for the result callback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                }
                return;
            default:
                AtomicBoolean clearInProgress = activity.syncInProgress;
                boolean cleared;
                try {
                    File cacheDir = activity.getCacheDir();
                    // code_cache sits beside the cache directory under the same parent, so it is
                    // found from the cache path's parent.
                    File codeCacheDir = new File(activity.getCacheDir().getParent(), "code_cache");
                    if (cacheDir.exists()) {
                        HomeActivity.deleteRecursively(cacheDir);
                    }
                    if (codeCacheDir.exists()) {
                        HomeActivity.deleteRecursively(codeCacheDir);
                    }
                    cleared = true;
                } catch (Exception e) {
                    Log.debugWithException("Home", "Failed to clear app cache", e);
                    cleared = false;
                } finally {
                    // The flag is reset in finally, so it is false before the result is posted,
                    // even when a delete throws.
                    clearInProgress.set(false);
                }
                activity.runOnUiThread(new CacheClearedNotifier(activity, cleared, 0));
                return;
        }
    }
}
