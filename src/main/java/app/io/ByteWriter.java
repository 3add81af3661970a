/*
 * Keeps the queued bytes in data[0, size) and grows the array only on writes. Each readBytes
 * shifts the remaining bytes to the front, so a read costs time in proportion to what stays
 * queued.
 */
package app.io;


import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing queue of bytes: bytes are written at the end and read (and so removed) from the front.
 */
public class ByteWriter {
    /**
     * Starts at 64 bytes; only the first size bytes are queued data.
     */
    public byte[] data = new byte[64];
    public int size;

    public void writeByte(int b) {
        ensure(1);
        data[size++] = (byte) b;
    }

    public void write(byte[] bytes, int offset, int length) {
        ensure(length);
        System.arraycopy(bytes, offset, data, size, length);
        size += length;
    }

    public void write(ByteArray bytes) {
        write(bytes.bytes, 0, bytes.bytes.length);
    }

    public void writeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    /** Takes the first count bytes off the queue. */
    public byte[] readBytes(long count) {
        int n = (int) count;
        if (n > size) {
            throw new IllegalArgumentException("only " + size + " bytes queued, " + n + " asked");
        }
        byte[] bytes = Arrays.copyOfRange(data, 0, n);
        // With 10 bytes queued, reading 4 moves bytes 4 to 9 down to 0 to 5 and leaves size at 6.
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
        return bytes;
    }

    public ByteArray readByteArray(long count) {
        return ByteArray.wrap(readBytes(count));
    }

    public void clear() {
        // Keeps the grown array; old bytes are overwritten by later writes.
        size = 0;
    }

    private void ensure(int extra) {
        if (size + extra > data.length) {
            // Doubles the array, or grows it to the exact need if that is more: with size 60 and
            // 100 more bytes on 64, the new length is max(128, 160) = 160.
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + extra));
        }
    }
}
