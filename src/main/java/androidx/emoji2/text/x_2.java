package androidx.emoji2.text;

import flatbuffer.MetadataTable;

/**
 * The metadata of one emoji; c caches the glyph check (low two bits) and flags.
 */
public class x_2 {
    public int c;
    public MetadataTable table;

    public MetadataTable b() {
        return table;
    }
}
