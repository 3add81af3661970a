/*
 * Iterates an int progression from first toward last by step, boxing each value.
 */
package app.range;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

import app.checks.Checks;

public final class RangeIterator implements Iterator, KMappedMarker {
    public final int step;

    public final int last;

    public boolean hasMore;

    public int nextValue;

    public RangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z = true;
        // A positive step with first > last, or a zero or negative step with first < last, gives
        // an empty iterator whose nextValue is set to last.
        if (step > 0 ? first > last : first < last) {
            z = false;
        }
        this.hasMore = z;
        this.nextValue = !z ? last : first;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override // java.util.Iterator
    public final Object next() {
        int value = this.nextValue;
        // last must be reachable from first in whole steps. For example, 1, 5 with step 2 yields
        // 1, 3, 5; when 5 equals last, hasMore is cleared and 5 is still returned.
        if (value != this.last) {
            this.nextValue = this.step + value;
        } else if (this.hasMore) {
            this.hasMore = false;
        } else {
            // Reached only after last has already been returned, or when the iterator started out
            // empty.
            Checks.noSuchElement();
            return null;
        }
        return Integer.valueOf(value);
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
