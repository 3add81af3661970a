package app.arraymap;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * A list that is filled once and then frozen read-only (FiscalUtils.markDoneAndReturn); a frozen
 * empty list is swapped for the shared EMPTY instance.
 */
public final class RetryState extends AbstractList<Object> {
    public static final RetryState EMPTY = new RetryState(0);
    public Object[] items;
    public int size;
    public boolean readOnly;

    static {
        EMPTY.readOnly = true;
    }

    public RetryState(int capacity) {
        items = new Object[capacity];
    }

    /** Throws once the list is frozen. */
    public void ensureMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean add(Object item) {
        ensureMutable();
        if (size == items.length) {
            items = Arrays.copyOf(items, size * 2 + 1);
        }
        items[size++] = item;
        return true;
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
        }
        return items[index];
    }

    @Override
    public int size() {
        return size;
    }

    public int getSize() {
        return size;
    }
}
