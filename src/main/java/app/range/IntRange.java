/*
 * An inclusive int range built on IntProgression, where first..last is empty whenever first is
 * greater than last.
 */
package app.range;

public final class IntRange extends IntProgression {
    /**
     * 1..0 is empty, since first > last.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Two empty ranges are equal whatever their bounds, so 5..2 equals 1..0. The step is
            // never compared.
            if (!isEmpty() || !((IntRange) obj).isEmpty()) {
                IntRange intRange = (IntRange) obj;
                int first = this.first;
                int otherFirst = intRange.first;
                return first == otherFirst && this.last == intRange.last;
            }
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        if (isEmpty()) {
            // All empty ranges share the hash -1, which keeps them consistent with equals.
            return -1;
        }
        // 31 * first + last; for example, 2..5 gives 62 + 5 = 67.
        return (this.last / 1) + (this.first * 31);
    }

    @Override // range.IntProgression
    public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override // java.lang.Object
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
