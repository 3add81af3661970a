/*
 * Reads and checks BER identifier (tag) octets. extractTag takes the tag bytes from a buffer. A
 * tag is one byte unless that byte's low five bits are all set. In that case, following bytes with
 * the top bit set continue the tag up to the first byte without it. validateTag applies the same
 * continuation rule to a finished array and reports failure through ErrorReporter. Each
 * constructor sets the number in its own way, then stores the bytes and validates them.
 */
package asn1;

import app.holder.ErrorReporter;
import app.protocol.MessageUtils;

import java.util.Arrays;
import java.util.Objects;

public final class Tag {

    /**
     * Returns null when src is at or past the end. It also returns null when a multi-byte tag
     * reaches the end of the buffer without a terminating byte. Example: for 0x1F 0x81 0x01 at src
     * 0, 0x81 raises count to 2, then 0x01 stops the loop, so three bytes are returned.
     */
    public static byte[] extractTag(final int src, final byte[] rawMessage) {
        final int L = rawMessage.length;
        if (L - src >= 1) {
            final byte LAST = rawMessage[src];
            if (0x1F != (LAST & 0x1F))
                return new byte[]{LAST};
            else {
                /**
                 * calculate number of tag bytes for MULTI-BYTE_ID
                 */
                final int N = L - src;
                int count = 1;
                while (count < N) {
                    if (0x80 == (rawMessage[src + count] & 0x80))
                        count += 1;
                    else
                        break;
                }
                // count equal to N means every byte after the first had the continuation bit, so
                // the tag never ended inside the buffer.
                if (count != N) {
                    final byte[] tmp = new byte[count + 1];
                    System.arraycopy(rawMessage, src, tmp, 0, count + 1);
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * Passes a one-byte tag whose low five bits are not all set. Also passes any longer tag whose
     * bytes after the first all carry the continuation bit except the last, which must not. Null,
     * empty, or a lone byte with all five low bits set reaches the failure report.
     */
    public static void validateTag(final byte[] tag) {
        if (null != tag && tag.length > 0) {
            if (tag.length != 1 || 0x1F == (tag[0] & 0x1F)) {
                /**
                 * validate tag type number (last tag byte must be Single-byte number)
                 */
                int count = 1;
                while (count < tag.length) {
                    if (0x80 == (tag[count] & 0x80))
                        count++;
                    else
                        break;
                }
                if (count == tag.length - 1)
                    return;
            } else {
                return;
            }
        }
        ErrorReporter.fail("Specified tag is not valid");
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (this.getClass() != obj.getClass()) return false;
        
        final Tag other = (Tag) obj;
        return this.number == other.number && Arrays.equals(this.bytes, other.bytes);
    }

    @Override
    public final int hashCode() {
        int hash = Objects.hash(this.number);
        hash = hash * 31 + Arrays.hashCode(this.bytes);
        return hash;
    }

    public Tag(final int number) {
        this.number = number;
        // String.format pads to at least two hex digits, so 48 becomes "30" before conversion to
        // bytes.
        this.bytes = MessageUtils.hexStringToBytes(String.format("%02X", number));
        validateTag(this.bytes);
    }

    public Tag(final int offset, final byte[] source) {
        // The number stays 0 when offset is out of range or no tag can be extracted.
        int tagNumber = 0;
        try {
            if (offset < source.length) {
                byte[] tagBytes = extractTag(offset, source);
                if (null != tagBytes) {
                    int val = 0;
                    // Packs the tag bytes big-endian into an int, so 0x1F 0x81 0x01 gives
                    // 0x1F8101. In a tag of more than four bytes, the first bytes are shifted out.
                    for (int i = 0; i < tagBytes.length; i++)
                        val = (val << 8) | (0xFF & tagBytes[i]);
                    tagNumber = val;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        this.number = tagNumber;
        // The bytes are extracted again for storage. A null result, from an offset past the end or
        // an unterminated tag, is then reported by validateTag.
        this.bytes = extractTag(offset, source);
        validateTag(this.bytes);
    }

    public final int number;
    public final byte[] bytes;
}
