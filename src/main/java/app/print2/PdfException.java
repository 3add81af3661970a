/*
 * An AppException subtype whose constructors pass a message resource id, a detail message and
 * cause, or a cause and resource id directly to the superclass.
 */
package app.print2;

import app.core.AppException;

public final class PdfException extends AppException {
    public PdfException(int messageResId) {
        super(messageResId);
    }

    public PdfException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PdfException(Throwable throwable, int messageResId) {
        super(throwable, messageResId);
    }
}
