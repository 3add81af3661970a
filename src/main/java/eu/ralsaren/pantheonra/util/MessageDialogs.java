package eu.ralsaren.pantheonra.util;

import android.os.Handler;
import android.os.Looper;

import app.util.ViewUtil;

/**
 * Messages for the user from work that runs without a screen: shown on the main thread, whichever thread reports them.
 */
public abstract class MessageDialogs {

    public static void showError(String title, String message) {
        new Handler(Looper.getMainLooper()).post(() -> ViewUtil.showLongToastText(title + ": " + message));
    }

    public static void showMessage(String title, String message) {
        new Handler(Looper.getMainLooper()).post(() -> ViewUtil.showLongToastText(title + ": " + message));
    }
}
