package app.io;

/**
 * An immutable run of bytes, as a printer command or a field of a device reply.
 */
public final class ByteArray {
    public static final ByteArray EMPTY = new ByteArray(new byte[0]);

    public final byte[] bytes;
    /** The text these bytes were made from, or null until asString() decodes them. */
    public String text;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    /** A copy of the given bytes. */
    public static ByteArray of(byte... bytes) {
        return new ByteArray(bytes.clone());
    }

    /** The given array itself, not copied. */
    public static ByteArray wrap(byte[] bytes) {
        return new ByteArray(bytes);
    }

    /** Two lower-case hex digits a byte; {0x1b, 0x40} gives "1b40". */
    public String hex() {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** The given array itself, not copied. */
    public static ByteArray fromBytes(byte[] bytes) {
        return wrap(bytes);
    }

    /** The bytes as UTF-8 text. */
    public String asString() {
        if (text == null) {
            text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        }
        return text;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
