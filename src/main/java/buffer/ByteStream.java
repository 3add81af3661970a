/*
 * Lets InputStream readers drain a ByteWriter: each read removes the bytes it returns, and an
 * empty writer reads as end of stream.
 */
package buffer;

import app.io.ByteWriter;

import java.io.InputStream;

/**
 * Reads the bytes queued in a writer, consuming them.
 */
public final class ByteStream extends InputStream {
    public final ByteWriter source;
    public final int mode;

    public ByteStream(ByteWriter source, int mode) {
        this.source = source;
        this.mode = mode;
    }

    @Override
    public int read() {
        if (source.size == 0) {
            return -1;
        }
        return source.readBytes(1)[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (source.size == 0) {
            return -1;
        }
        // Returns at most what is queued, e.g. 3 bytes when 10 are asked for and only 3 wait.
        int count = Math.min(length, source.size);
        System.arraycopy(source.readBytes(count), 0, buffer, offset, count);
        return count;
    }
}
