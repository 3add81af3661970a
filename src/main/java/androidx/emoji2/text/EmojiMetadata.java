package androidx.emoji2.text;

import flatbuffer.MetadataTable;

/**
 * The metadata of one emoji; glyphCache caches the glyph check (low two bits) and flags.
 */
public class EmojiMetadata {
    public int glyphCache;
    public MetadataTable table;

    public MetadataTable getTable() {
        return table;
    }
}
