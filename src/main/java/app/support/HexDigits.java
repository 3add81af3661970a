package app.support;

/** The hex digits, and the shared buffer a SHA-256 hash is written into as 64 hex digits. */
public final class HexDigits {
    public static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    public static final char[] SHA_256_CHARS = new char[64];

    private HexDigits() {
    }
}
