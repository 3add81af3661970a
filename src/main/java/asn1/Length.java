/*
 * Encodes an integer as an ASN.1 BER-style length field, and reads such a field back out of a byte
 * buffer. The constructor builds one of two forms. The short form is a single byte for 0 to 127.
 * The long form is a count byte with the top bit set, followed by the value in big-endian bytes.
 * The constructor then re-parses its own output with extractLength and reports through
 * ErrorReporter if nothing comes back. equals and hashCode use both the numeric value and the
 * encoded bytes.
 */
package asn1;

import app.holder.ErrorReporter;

import java.util.Arrays;
import java.util.Objects;

public final class Length {
    /**
     * Returns the length field that starts at offset: one byte, plus as many following bytes as
     * the low seven bits give when the top bit is set. For example, 0x82 0x01 0x2C at offset 0
     * gives a three-byte result. Returns null when bytes is null or offset is at or past the end.
     * System.arraycopy throws if the declared count runs past the array.
     */
    public static byte[] extractLength(final int offset, final byte[] bytes) {
        if (null != bytes && bytes.length - offset > 0) {
            int length = 1;
            if (0 != (bytes[offset] & 0x80))
                length += bytes[offset] & 0x7F;
            final byte[] data = new byte[length];
            System.arraycopy(bytes, offset, data, 0, length);
            return data;
        }
        return null;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (this.getClass() != obj.getClass()) return false;

        final Length other = (Length) obj;
        return this.value == other.value && Arrays.equals(this.bytes, other.bytes);
    }

    @Override
    public final int hashCode() {
        int hash = Objects.hash(this.value);
        hash = hash * 31 + Arrays.hashCode(this.bytes);
        return hash;
    }

    public Length(final int length) {
        this.value = length;
        byte[] b;
        /**
         * single byte length
         */
        if (length <= 0x7F) {
            // Short form: the single byte holds the length itself.
            b = new byte[]{(byte) length};
        } else {
            int count;
            /**
             * multi byte length
             */
            if (length > 0x7F) {
                int v = length;
                count = 2;  /* prefix */
                // count starts at 2, for the prefix byte plus the lowest value byte, and grows
                // once per further non-zero byte. For 300 (0x12C), v becomes 1 after one shift and
                // then 0, so count is 3.
                while (0 != (v >>= 8))
                    count++;
            } else {
                count = 1;
            }

            /**
             * length can be encoded within single byte (127 or less)
             */
            if (1 == count)
                b = new byte[]{(byte) length};
            else {
                /**
                 * length should be encoded with multiple bytes
                 */
                int val = length;
                b = new byte[count];
                // Fills the value bytes from the last index backwards, least significant first,
                // and leaves index 0 for the prefix. For 300 this writes 0x2C and then 0x01.
                for (int i = count - 1; i != 0; i--) {
                    b[i] = (byte) (val & 0xFF);
                    val >>= 8;
                }
                // The prefix's top bit marks the long form, and its low bits hold the number of
                // value bytes (count - 1), giving 0x82 for 300.
                b[0] = (byte) ((byte) (0xFF & (count - 1)) | 0x80);
            }
        }
        this.bytes = b;
        //validate
        byte[] tmp = extractLength(0, this.bytes);
        if (tmp != null) {
            return;
        } else {
            ErrorReporter.fail("Specified length indicator is not valid");
        }
    }

    public final int value;
    public final byte[] bytes;
}
