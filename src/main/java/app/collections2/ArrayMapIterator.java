/*
 * Reads an ArrayMap's keys or values, or an ArraySet's elements, one index at a time, choosing the
 * array by kind on each next(). The size is taken once at construction, and only this iterator's
 * own remove changes it.
 */
package app.collections2;

import app.checks.Checks;
import app.holder.ErrorReporter;

import java.util.Iterator;

/**
 * An iterator over the keys or the values of an {@link ArrayMap}, or over the elements of an
 * {@link ArraySet}.
 */
public final class ArrayMapIterator<T> implements Iterator<T>, r9.a_2 {
  public Object owner;
  public int size;
  public int index;
  public boolean canRemove;
  // 0: map keys, 1: map values, 2: set elements
  public int kind;

  public ArrayMapIterator(int size) {
    this.size = size;
  }

  public ArrayMapIterator(ArrayMap<T,?> map, int kind) {
    this(map.size);
this.kind = kind;owner = map;
  }

  public ArrayMapIterator(ArraySet<T> set) {
    this(set.size);
    kind = 2;
    owner = set;
  }

  public boolean hasNext() {
    return index < size;
  }

  @Override
  public T next() {
    if (hasNext()) {
      T res;
      int b = kind;
      res = switch (b) {
        case 0 -> (T) ((ArrayMap<T, ?>) owner).keyAt(index);
        case 1 -> (T) ((ArrayMap<T, ?>) owner).valueAt(index);
        default -> (T) ((ArraySet<T>) owner).array[index];
      };
      index++;
      canRemove = true;
      return res;
    } else {
      Checks.noSuchElement();
      return null;
    }
  }

  @Override
  public void remove() {
    // next() sets canRemove and this method clears it, so each next() allows at most one remove.
    if (!canRemove) {
      ErrorReporter.illegalState(
              "Call next() before removing an element.");
    } else {
      // Stepping index back to the returned slot makes the next call read the element that shifts
      // into it. For example, after next() returns slot 1, index is 2; remove sets it to 1 and
      // removes slot 1, so old slot 2 is read next.
      --index;
      int b = kind;
      switch (b) {
        case 0:
        case 1:
          ((ArrayMap<?, ?>) owner).removeAt(index);
          break;
        default:
          ((ArraySet<?>) owner).removeAt(index);
      }

      size--;
      canRemove = false;
    }
  }
}
