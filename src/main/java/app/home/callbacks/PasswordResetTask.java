package app.home.callbacks;

import app.asynctask.BackgroundWork;
import app.core.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Background password reset for the given user name.
 * Returns the error message on failure, null on success. Used by ForgotPasswordActivity.
 */
public final class PasswordResetTask implements BackgroundWork {

    public String userName;
    public String password;

    /**
     * Returns null on success. An AppException is logged and its message returned, so an exception
     * without a message also yields null. Other exceptions propagate.
     */
    @Override
    public Object run() {
        try {
            com.bumptech.glide.AppHelpers.resetPassword(userName, password);
            return null;
        } catch (AppException e) {
            Log.debugWithException("ForgotPasswordActivity", "error reseting password", e);
            return e.getMessage();
        }
    }
}
