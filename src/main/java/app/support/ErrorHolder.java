package app.support;

import java.io.IOException;

/** The error a stream met while it was read, kept until the reader asks for it. */
public final class ErrorHolder {
    public IOException exception;
}
