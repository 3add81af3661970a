package flatbuffer;

import java.nio.ByteBuffer;

/**
 * One table of a flatbuffer: the buffer, the table's position in it and its vtable lookup.
 */
public class MetadataTable {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;

    /** Offset of the field at the given vtable slot relative to the table, or 0 when absent. */
    public int fieldOffset(int slot) {
        if (slot < vtableSize) {
            return buffer.getShort(vtableStart + slot);
        }
        return 0;
    }
}
