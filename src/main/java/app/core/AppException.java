package app.core;

import eu.ralsaren.pantheonra.PantheonRAApplication;

/**
 * Application exception whose message is usually read from a string resource.
 */
public class AppException extends RuntimeException {

    /**
     * Resource id of the message, or 0 when the exception was created with a plain message.
     */
    public final int messageRes;

    public AppException() {
        this.messageRes = 0;
    }

    /**
     * The message is resolved from resources when the exception is constructed, so it uses the
     * locale active at that moment.
     */
    public AppException(int messageRes) {
        super(com.bumptech.glide.AppHelpers.T(PantheonRAApplication.application).getResources().getString(messageRes));
        this.messageRes = messageRes;
    }

    @Override
    public final String toString() {
        String message = getLocalizedMessage();
        // A null message gives just the bare prefix, never "prefix: null".
        return message != null ? "si.a1.blagajna: " + message : "si.a1.blagajna";
    }

    /**
     * Create exception with a plain message.
     *
     * @param message String value of the message.
     * @param details Cause of the exception.
     */
    public AppException(String message, Throwable details) {
        super(message, details);
        // 0 marks a plain message that has no resource to reload.
        this.messageRes = 0;
    }

    public AppException(String message) {
        super(message);
        this.messageRes = 0;
    }

    /**
     * Create exception with resource id.
     *
     * @param messageRes int value of resource id.
     * @param details    Cause of the exception.
     * @param details2   Array of objects that can format message string.
     */
    public AppException(int messageRes, Exception details, Object... details2) {
        // details2 holds the format arguments for the resource string, and details becomes the
        // cause.
        super(com.bumptech.glide.AppHelpers.T(PantheonRAApplication.application).getResources().getString(messageRes, details2), details);
        this.messageRes = messageRes;
    }

    public AppException(int messageRes, Object... details) {
        super(com.bumptech.glide.AppHelpers.T(PantheonRAApplication.application).getResources().getString(messageRes, details));
        this.messageRes = messageRes;
    }

    /**
     * Unlike the varargs overloads, the cause comes first here and no format arguments are taken.
     */
    public AppException(Throwable cause, int messageRes) {
        super(com.bumptech.glide.AppHelpers.T(PantheonRAApplication.application).getResources().getString(messageRes), cause);
        this.messageRes = messageRes;
    }
}
