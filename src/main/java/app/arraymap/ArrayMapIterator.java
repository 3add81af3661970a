/*
 * Iterates the live slots of an ArrayMap and returns, per kind, a MapEntry (0), the key (1) or the
 * value (any other kind) of each slot. Position state lives in the base class: nextIndex points at
 * the next slot whose presence value is non-negative, lastIndex at the slot last returned for
 * remove(), and expectedModCount at the map's modCount when the iterator was made. Each next()
 * checks that count first, so a change made to the map outside the iterator fails fast.
 */
package app.arraymap;

import android.view.View;

import app.checks.Checks;

import java.util.Iterator;

public final class ArrayMapIterator extends ArrayMapIteratorBase implements Iterator, r9.a_2 {
    public final int kind;

    public ArrayMapIterator(ArrayMap map, int kind) {
        // The int constructor of the base class skips its shared PrinterCommands setup, so
        // building an iterator only sets the fields below.
        super(0);
        this.kind = kind;
        map.getClass();
        this.map = map;
        lastIndex = -1;
        expectedModCount = map.modCount;
        // Moves nextIndex past leading removed slots so that hasNext() is already correct before
        // the first next().
        skipRemovedEntries();
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 0:
                checkForComodification();
                if (nextIndex >= ((ArrayMap) map).length) {
                    Checks.throwNoSuchElement();
                    return null;
                }
                int i = nextIndex;
                nextIndex = i + 1;
                lastIndex = i;
                MapEntry entry = new MapEntry((ArrayMap) map, i);
                skipRemovedEntries();
                return entry;
            case 1:
                checkForComodification();
                if (nextIndex >= ((ArrayMap) map).length) {
                    Checks.throwNoSuchElement();
                    return null;
                }
                int i2 = nextIndex;
                nextIndex = i2 + 1;
                lastIndex = i2;
                Object key = ((ArrayMap) map).keys[i2];
                skipRemovedEntries();
                return key;
            default:
                checkForComodification();
                if (nextIndex >= ((ArrayMap) map).length) {
                    Checks.throwNoSuchElement();
                    return null;
                }
                int i3 = nextIndex;
                nextIndex = i3 + 1;
                lastIndex = i3;
                Object[] values = ((ArrayMap) map).values;
                values.getClass();
                Object value = values[lastIndex];
                skipRemovedEntries();
                return value;
        }
    }

    // The view tag operations of the base class are not used by map iterators
    @Override
    public Object readViewTag(View view) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeViewTag(View view, Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equalsTag(Object a, Object b) {
        throw new UnsupportedOperationException();
    }
}
