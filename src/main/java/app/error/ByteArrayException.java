/*
 * IOException that carries its own copy of a response body, so later changes to the caller's array
 * do not reach it; a null body leaves data null.
 */
package app.error;

import java.io.IOException;

public final class ByteArrayException extends IOException {
    public byte[] data = null;

    public ByteArrayException(String failedMessage, byte[] body) {
        super(failedMessage);
        byte[] result = null;
        if (body != null) {
            byte[] copy = new byte[body.length];
            System.arraycopy(body, 0, copy, 0, copy.length);
            result = copy;
        }
        this.data = result;
    }
}
