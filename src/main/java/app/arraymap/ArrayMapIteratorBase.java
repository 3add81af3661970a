/*
 * Holds the cursor logic shared by ArrayMap iterators: hasNext, remove, the comodification check
 * and the skipping of removed slots, all over the fields declared here. The same fields are reused
 * by readShort, where map is a ByteBuffer, lastIndex a start offset and expectedModCount a count
 * of shorts. They are also reused by putViewTag, where map is a Class, lastIndex a minimum SDK
 * level, nextIndex a tag key and expectedModCount a value handed to h0_2.f.
 */
package app.arraymap;

import app.holder.ErrorReporter;

import app.bluetooth.PrinterCommands;

import j0.a_2;
import j0.b_2;
import j0.h0_2;

import android.os.Build;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

// Shared base: its fields serve as map iterator state, as a view tag property, or as a short reader over a ByteBuffer.
public abstract class ArrayMapIteratorBase {
    public int expectedModCount;
    public int lastIndex;
    public int nextIndex;
    public Object map;

    public ArrayMapIteratorBase() {
        if (PrinterCommands.sharedThird == null) {
            PrinterCommands.sharedThird = new PrinterCommands(14);
        }
    }

    /**
     * Reads the short at byte offset lastIndex + i, or returns 0 when i is not below
     * expectedModCount; for example, offset 8 and count 4 give getShort(10) for i = 2 and 0 for i
     * = 4.
     */
    public int readShort(int i) {
        if (i < this.expectedModCount) {
            return ((ByteBuffer) this.map).getShort(this.lastIndex + i);
        }
        return 0;
    }

    public void checkForComodification() {
        if (((ArrayMap) this.map).modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Stops at the first slot with a non-negative presence value or at length, so nextIndex may
     * equal length afterwards.
     */
    public void skipRemovedEntries() {
        for (; nextIndex < ((ArrayMap) this.map).length
               && ((ArrayMap) this.map).presence[nextIndex] < 0;
               nextIndex++);
    }

    public void putViewTag(View view, Object tag) {
        if (Build.VERSION.SDK_INT >= lastIndex) {
            writeViewTag(view, tag);
            return;
        }

        Object current;
        if (Build.VERSION.SDK_INT >= lastIndex) {
            current = readViewTag(view);
        } else {
            current = view.getTag(nextIndex);
            if (!((Class) map).isInstance(current)) {
                current = null;
            }
        }

        if (equalsTag(current, tag)) {
            View.AccessibilityDelegate delegate = h0_2.c(view);
            b_2 compat = null;

            if (delegate == null) {
                compat = null;
            } else if (delegate instanceof a_2) {
                compat = ((a_2) delegate).a;
            } else {
                compat = new b_2(delegate);
            }

            if (compat == null) {
                compat = new b_2();
            }

            h0_2.k(view, compat);
            view.setTag(nextIndex, tag);
            h0_2.f(view, expectedModCount);
        }
    }

    public boolean hasNext() {
        return nextIndex < ((ArrayMap) map).length;
    }

    public void remove() {
        ArrayMap map = (ArrayMap) this.map;
        checkForComodification();
        // lastIndex is -1 before the first next() and again right after a removal, so each next()
        // allows at most one remove().
        if (lastIndex != -1) {
            map.checkMutable();
            map.removeAt(lastIndex);
            lastIndex = -1;
            expectedModCount = map.modCount;
        } else {
            ErrorReporter.report("Call next() before removing element from the iterator.");
        }
    }

    public abstract Object readViewTag(View view);

    public abstract void writeViewTag(View view, Object object);

    public abstract boolean equalsTag(Object a, Object b);

    public ArrayMapIteratorBase(int ignored) {}
}
