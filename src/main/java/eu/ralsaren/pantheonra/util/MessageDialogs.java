package eu.ralsaren.pantheonra.util;

import app.util.ViewUtil;

/**
 * Messages for the user from work that runs without a screen.
 */
public abstract class MessageDialogs {

    public static void showError(String title, String message) {
        ViewUtil.showLongToastText(title + ": " + message);
    }

    public static void showMessage(String title, String message) {
        ViewUtil.showLongToastText(title + ": " + message);
    }
}
