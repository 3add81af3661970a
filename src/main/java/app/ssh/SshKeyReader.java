package app.ssh;

import java.math.BigInteger;

/**
 * Reads the fields of an SSH public key blob in order: each is a 4-byte big-endian length
 * followed by that many bytes.
 */
public class SshKeyReader {
    public byte[] data;
    public int position;

    public byte[] readBytes() throws KeyFormatException {
        if (data == null || position + 4 > data.length) {
            throw new KeyFormatException("Truncated public key blob");
        }
        int length = ((data[position] & 0xFF) << 24) | ((data[position + 1] & 0xFF) << 16)
                | ((data[position + 2] & 0xFF) << 8) | (data[position + 3] & 0xFF);
        position += 4;
        if (length < 0 || length > data.length - position) {
            throw new KeyFormatException("Truncated public key blob");
        }
        byte[] field = new byte[length];
        System.arraycopy(data, position, field, 0, length);
        position += length;
        return field;
    }

    public BigInteger readBigInteger() throws KeyFormatException {
        return new BigInteger(readBytes());
    }
}
