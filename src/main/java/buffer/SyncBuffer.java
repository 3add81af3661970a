package buffer;

/**
 * A ring buffer of bytes between a reader thread (which writes what a device sends) and the
 * protocol (which reads it), guarded by its own monitor.
 */
public final class SyncBuffer {
    public byte[] data;
    public int readIndex;
    public int writeIndex;

    /** Appends one byte; when the ring is full the oldest byte is dropped. */
    public synchronized void write(int value) {
        data[writeIndex] = (byte) value;
        writeIndex = (writeIndex + 1) % data.length;
        if (writeIndex == readIndex) {
            readIndex = (readIndex + 1) % data.length;
        }
        notifyAll();
    }

    /** Takes the next byte (0..255), waiting up to timeoutMillis; -1 when none came. */
    public synchronized int read(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (readIndex == writeIndex) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            wait(left);
        }
        int value = data[readIndex] & 0xFF;
        readIndex = (readIndex + 1) % data.length;
        return value;
    }
}
