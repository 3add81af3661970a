package androidx.emoji2.text;

/**
 * State of the walk through the emoji trie: b is 1 while idle and 2 while inside a candidate
 * sequence; f is the current node, d the code points matched, c the last code point and g the node
 * of the last complete match.
 */
public final class q_2 {
    public int b = 1;
    public Object f;
    public int d;
    public int c;
    public Object g;
    public EmojiNode root;

    public q_2(EmojiNode root) {
        this.root = root;
        this.f = root;
    }

    /** Back to the root, idle. */
    public void a() {
        b = 1;
        f = root;
        d = 0;
    }

    /** A single code point counts as an emoji only when followed by the emoji presentation selector. */
    public boolean b() {
        return c == 65039;
    }
}
