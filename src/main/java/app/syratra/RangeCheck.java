package app.syratra;

/** Checks the end of a range against the length of what it reads. */
public final class RangeCheck {
    private RangeCheck() {
    }

    public static void checkEndIndex(int endIndex, int length) {
        if (endIndex > length) {
            throw new IllegalArgumentException("endIndex > length(" + length + ")");
        }
    }
}
