package app.collections2;

import app.arrays.ArraysBinarySearch;
import app.collections.ArrayUtils;
import app.holder.ErrorReporter;
import util.SoapPropertyHelper;

import java.util.Arrays;

/**
 * Maps long keys to Objects. The keys are kept sorted in one array and the values in a parallel
 * array; lookups use a binary search. Slots holding the shared DELETED sentinel are dropped
 * lazily by compaction.
 *
 * <p>It is possible to iterate over the items in this container using
 * {@link #keyAt(int)} and {@link #valueAt(int)}. Iterating over the keys using
 * <code>keyAt(int)</code> with ascending values of the index will return the
 * keys in ascending order, or the values corresponding to the keys in ascending
 * order in the case of <code>valueAt(int)</code>.</p>
 */
public final class LongSparseArray implements Cloneable {
  public boolean needsCompaction;
  public long[] keys;
  public Object[] values;
  /**
   * The number of slots in use, including slots that still hold the DELETED sentinel.
   */
  public int size;

  /**
   * Creates a new LongSparseArray containing no mappings.
   */
  public LongSparseArray() {
    // Capacity for 10 entries, rounded up to the next ideal array size.
    int n = 80;
    // 80 bytes for 10 entries rounds up to the first 2^i - 12 that fits, which is 116 at i = 7.
    // 116 / 8 gives 14 slots.
    for (var i = 4; i < 32; i++) {
      if (n <= (1 << i) - 12) {
        n = (1 << i) - 12;
        break;
      }
    }
    n = n / 8;
    keys = new long[n];
    values = new Object[n];
  }

  /**
   * Removes all key-value mappings from this LongSparseArray.
   */
  public void clear() {
    // Only values are nulled so they can be collected. Keys are primitives and anything at or
    // beyond size is ignored.
    int n = size;
    Object[] values = this.values;

    for (int o = 0; o < n; o++) {
      values[o] = null;
    }
    size = 0;
    needsCompaction = false;
  }

  /**
   * Gets the value mapped from the specified key, or <code>null</code> if no such mapping has been
   * made.
   */
  public Object get(long key) {
    Object value;

    // The search covers only the first size slots, and a negative result means the key is absent.
    // A slot holding DELETED is also treated as absent.
    var i = ArraysBinarySearch.binarySearch(keys, size, key);
    if (i < 0 || (value = values[i]) == SparseArrayConstants.DELETED) {
      return null;
    } else {
      return value;
    }
  }

  /**
   * Returns the key from the <code>index</code>th key-value mapping that this
   * LongSparseArray stores.
   */
  public long keyAt(int index) {
    if (index < 0 || index >= size) {
      ErrorReporter.indexOutOfBounds(
              SoapPropertyHelper.concat(index, "Expected index to be within 0..size()-1, but was "));
      return 0L;
    }

    if (needsCompaction) compact();

    return keys[index];
  }

  /**
   * Given an index in the range <code>0...size()-1</code>, returns the value
   * from the <code>index</code>th key-value mapping that this
   * LongSparseArray stores.
   *
   * <p>The value corresponding to a key can be found in {@link #get(long)}.</p>
   */
  @SuppressWarnings("unchecked")
  public Object valueAt(int index) {
    if (index < 0 || index >= size) {
      ErrorReporter.indexOutOfBounds(
              SoapPropertyHelper.concat(index, "Expected index to be within 0..size()-1, but was "));
      return null;
    }

    if (needsCompaction) compact();

    return values[index];
  }

  /**
   * Adds a mapping from the specified key to the specified value, replacing the previous mapping
   * from the specified key if there was one.
   */
  public void put(long key, Object value) {
    int n = ArraysBinarySearch.binarySearch(keys, size, key);
    if (n >= 0) {
      values[n] = value;
    } else {
      // ~n is the insertion point. A DELETED slot there is reused in place, which keeps the keys
      // sorted without shifting.
      n = ~n;

      if (n < size && values[n] == SparseArrayConstants.DELETED) {
        keys[n] = key;
        values[n] = value;
        return;
      }

      // Compaction runs only when the arrays are full. The insertion point is then searched again
      // because slots have moved.
      if (needsCompaction && size >= keys.length) {
        compact();

        // Search again because indices may have changed.
        n = ~ArraysBinarySearch.binarySearch(keys, size, key);
      }

      if (size >= keys.length) {
        // Grow to the next ideal array size.
        int n2 = (size + 1) * 8;
        for (int i = 4; i < 32; i++) {
          if (n2 <= (1 << i) - 12) {
            n2 = (1 << i) - 12;
            break;
          }
        }
        n2 = n2 / 8;

        keys = Arrays.copyOf(keys, n2);
        values = Arrays.copyOf(values, n2);
      }

      // o is the number of entries from n onward, which move up one slot to open slot n. Keys move
      // by arraycopy and values by ArrayUtils.copyInto.
      var o = size - n;
      if (o != 0) {
        var keys = this.keys;
        System.arraycopy(keys, n, keys, n + 1, o);
        var values = this.values;
        ArrayUtils.copyInto(values, n + 1, values, n, size);
      }
      keys[n] = key;
      values[n] = value;
      size++;
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    LongSparseArray clone;

    // The arrays are copied so puts on the clone do not affect this instance. The value objects
    // themselves are shared.
    Object o = super.clone();
    clone = (LongSparseArray) o;
    clone.keys = keys.clone();
    clone.values = values.clone();
    return clone;
  }

  /**
   * Returns the number of key-value mappings that this
   * LongSparseArray currently stores.
   */
  public int size() {
    if (needsCompaction) compact();

    return size;
  }

  /**
   * Moves non-DELETED entries down in order and nulls vacated value slots. For example [a,
   * DELETED, b] becomes [a, b, null] with size 2. Stale keys past size are ignored.
   */
  private void compact() {

    var n = size;
    var n2 = 0;
    var keys = this.keys;
    var values = this.values;

    for (var event = 0; event < n; ++event) {
      var value = values[event];
      if (value != SparseArrayConstants.DELETED) {
        if (event != n2) {
          keys[n2] = keys[event];
          values[n2] = value;
          // Null out the moved value to allow GC to pick it up.
          values[event] = null;
        }
        ++n2;
      }
    }

    needsCompaction = false;
    this.size = n2;
  }

  @Override
  public String toString() {
    if (this.size() <= 0) {
      return "{}";
    }
    // The size() call above has already compacted, so this.size counts live entries. 28 characters
    // per entry is only the builder's starting capacity.
    var stringBuilder = new StringBuilder(this.size * 28);
    stringBuilder.append('{');

    int n = this.size;
  for(int i = 0; i < n; ++i) {
    if(i > 0) stringBuilder.append(", ");

    long key = keyAt(i);
    stringBuilder.append(key);
    stringBuilder.append('=');
    Object value = valueAt(i);
    if(value != this) stringBuilder.append(value);
  else stringBuilder.append("(this Map)");
  }

    return stringBuilder.append('}').toString();
  }
}
