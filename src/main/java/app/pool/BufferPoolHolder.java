package app.pool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes byte buffers to files.
 */
public final class BufferPoolHolder {
    /** Writes the buffer's bytes from its start to the file. */
    public static void writeBuffer(ByteBuffer buffer, File file) throws IOException {
        buffer.position(0);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw"); FileChannel channel = out.getChannel()) {
            channel.write(buffer);
            channel.force(false);
        }
    }
}
