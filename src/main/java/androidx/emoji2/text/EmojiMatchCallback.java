package androidx.emoji2.text;

/**
 * Called for each emoji sequence found while walking a text; returns whether to go on.
 */
public interface EmojiMatchCallback {
    boolean handleEmoji(CharSequence text, int start, int end, EmojiMetadata metadata);

    Object getResult();
}
