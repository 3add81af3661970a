/*
 * Holds the 64 ASCII bytes mapping each six-bit value to its Base64 character.
 */
package app.bytes;

/** The standard Base64 alphabet. */
public final class Base64Table {
    public static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private Base64Table() {
    }
}
