package app.util;

/**
 * source must be set before use; length and subSequence read from it.
 */
public final class MaskedCharSequence implements CharSequence {
    public CharSequence source;

    public MaskedCharSequence() {
        // Nothing to do
    }


    @Override
    public char charAt(int index) {
        return '*'; // every character is shown as an asterisk
    }

    @Override
    public int length() {
        return source.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Returns asterisks, one per source character in the range.
        int count = source.subSequence(start, end).length();
        StringBuilder masked = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            masked.append('*');
        }
        return masked.toString();
    }
}
