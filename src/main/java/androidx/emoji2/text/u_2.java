package androidx.emoji2.text;

/**
 * The emoji metadata repository; c is the root node of its trie.
 */
public class u_2 {
    public Object c;
}
