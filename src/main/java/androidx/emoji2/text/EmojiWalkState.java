package androidx.emoji2.text;

/**
 * State of the walk through the emoji trie: mode is 1 while idle and 2 while inside a candidate
 * sequence; node is the current node, matchedCount the code points matched, lastCodePoint the last
 * code point and matchNode the node of the last complete match.
 */
public final class EmojiWalkState {
    public int mode = 1;
    public Object node;
    public int matchedCount;
    public int lastCodePoint;
    public Object matchNode;
    public EmojiNode root;

    public EmojiWalkState(EmojiNode root) {
        this.root = root;
        this.node = root;
    }

    /** Back to the root, idle. */
    public void reset() {
        mode = 1;
        node = root;
        matchedCount = 0;
    }

    /** A single code point counts as an emoji only when followed by the emoji presentation selector. */
    public boolean lastIsPresentationSelector() {
        return lastCodePoint == 65039;
    }
}
