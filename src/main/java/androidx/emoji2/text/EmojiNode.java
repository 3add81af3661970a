package androidx.emoji2.text;

import android.util.SparseArray;

/**
 * A node of the emoji trie: children by code point, and the metadata when a sequence ends here.
 */
public final class EmojiNode {
    public SparseArray children;
    public EmojiMetadata metadata;
}
