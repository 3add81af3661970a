/*
 * Gathers the metadata of each emoji match into a list and asks for no more matches once the list
 * reaches the limit; getResult hands back that same list.
 */
package emojiscan;

import androidx.emoji2.text.EmojiMatchCallback;
import androidx.emoji2.text.EmojiMetadata;

import java.util.ArrayList;

/**
 * Collects the emoji matches found in a text, up to a limit.
 */
public final class EmojiCollector implements EmojiMatchCallback {
    public final String text;
    public final int limit;
    public final ArrayList<EmojiMetadata> matches = new ArrayList<>();

    public EmojiCollector(String text, int limit) {
        this.text = text;
        this.limit = limit;
    }

    @Override
    public boolean handleEmoji(CharSequence text, int start, int end, EmojiMetadata metadata) {
        matches.add(metadata);
        // The match is added before the check, so with limit 2 the second match makes the size 2
        // and returns false; even with limit 0 one match is kept.
        return matches.size() < limit;
    }

    @Override
    public Object getResult() {
        return matches;
    }
}
