/*
 * Presents an ArrayMap's keys as a Set that reads and writes the map directly and keeps no copy.
 * Lookups and removals go to the map's key methods, and iteration uses an ArrayMapIterator in key
 * mode. Adding through this view throws UnsupportedOperationException, so mappings must be put
 * through the map.
 */
package app.collections2;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link Set} view of the keys contained in a {@link ArrayMap}. Changes in the {@link MapKeySet}
 * will update the underlying {@link ArrayMap} and vice versa.
 */
public final class MapKeySet<K> implements Set<K> {
    public final ArrayMap map;

  public MapKeySet(ArrayMap<K,?> map) {
this.map = map;
}

  public boolean add(K key) {
    throw new UnsupportedOperationException();
  }

  public boolean addAll(Collection<? extends K> elements) {
    throw new UnsupportedOperationException();
  }

  public void clear() {
    map.clear();
  }

  public boolean contains(Object key) {
    var map = this.map;
    return map.containsKey(key);
  }

  public boolean containsAll(Collection<?> elements) {
    var map = this.map;
    return map.containsAllKeys(elements);
  }

  public boolean equals(Object other) {
    var map = this.map;
    if (this == other) {
      return true;
    } else {
      try {
        // The sets are equal when the other object is a Set of the same size that holds every key
        // here. If a null or wrongly typed element makes the lookup throw, the result is false.
        return other instanceof Set && map.size == ((Set<?>) other).size() && map.containsAllKeys((Set) other);
      } catch (NullPointerException | ClassCastException e) {
        return false;
      }
    }
  }

  public int hashCode() {
    var map = this.map;
    int result = 0;

      // Adds up the key hash codes, with null counting as zero, so the result matches any Set with
      // the same elements.
      for(int i = map.size - 1; i >= 0; --i) {
        Object valueAt = map.keyAt(i);
        result += (valueAt == null ? 0 : valueAt.hashCode());
      }

      return result;
  }

  public boolean isEmpty() {
    var map = this.map;
    return map.isEmpty();
  }

  @Override
  public Iterator<K> iterator() {
    return new ArrayMapIterator<>(map, 0);
  }

  /**
   * Removes the whole mapping, including its value.
   */
  public boolean remove(Object key) {
    var map = this.map;
      int index = map.indexOfKey(key);
      if (index >= 0) {
        map.removeAt(index);
        return true;
      } else {
        return false;
      }
  }

  public boolean removeAll(Collection<?> elements) {
    var map = this.map;
    return map.removeAllKeys(elements);
  }

  public boolean retainAll(Collection<?> elements) {
    var map = this.map;
    return map.retainAllKeys(elements);
  }

  public int size() {
    var map = this.map;
    return map.size;
  }

  public Object[] toArray() {
    var map = this.map;
      int N = map.size;
      Object[] result = new Object[N];

      for(int i = 0; i < N; ++i) {
        result[i] = map.keyAt(i);
      }

      return result;
  }

  @Override
  public <T> T[] toArray(T[] result) {
    var map = this.map;
      int N = map.size;
      // An array that is too small is replaced by a new one of the same component type with length
      // N. An array that is larger gets null right after the last key.
      if (result.length < N) {
        Class<?> clazz = result.getClass().getComponentType();
        result = (T[]) Array.newInstance(clazz, N);
      }

      for(int i = 0; i < N; ++i) {
        result[i] = (T) map.keyAt(i);
      }

      if (result.length > N) {
        result[N] = null;
      }

      return result;
  }
}
