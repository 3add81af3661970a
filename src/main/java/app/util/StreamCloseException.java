package app.util;

import java.io.IOException;

/** A file of a report could not be closed, so what was written may be incomplete. */
public class StreamCloseException extends IOException {

    public StreamCloseException(IOException cause) {
        super(cause);
    }
}
