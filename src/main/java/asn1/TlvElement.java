/*
 * Pairs a Tag with a value and derives the Length from the value's size. A null value is stored as
 * null but still gets a zero length. equals compares only the tag number and the value bytes,
 * while hashCode also mixes in the Tag and Length objects.
 */
package asn1;

import java.util.Arrays;
import java.util.Objects;

public final class TlvElement {

    @Override
    public final boolean equals(final Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (obj.getClass() != TlvElement.class)
            return false;
        final TlvElement lhs = ((TlvElement) obj);
        return (lhs.tag.number == this.tag.number && Arrays.equals(lhs.value, this.value));
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.tag);
        hash = 67 * hash + Objects.hashCode(this.length);
        hash = 67 * hash + Arrays.hashCode(this.value);
        return hash;
    }

    public TlvElement(final Tag tag, final byte[] value) {
        this.tag = tag;
        if (null != value) {
            this.length = new Length(value.length);
            this.value = value;
        } else {
            this.length = new Length(0);
            this.value = null;
        }
    }

    /**
     * Builds the Tag through its int constructor, which formats the number as hex before turning
     * it into bytes.
     */
    public TlvElement(final int tag, final byte[] value) {
        this(new Tag(tag), value);
    }

    public final Tag tag;
    public final Length length;
    public final byte[] value;
}
