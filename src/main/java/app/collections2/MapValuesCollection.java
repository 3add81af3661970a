/*
 * Presents an ArrayMap's values as a Collection backed by the map. Lookups use indexOfValue, and
 * each removal drops the whole mapping at the matching index. Iteration uses an ArrayMapIterator
 * in value mode, and adding values throws UnsupportedOperationException.
 */
package app.collections2;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link Collection} view of the values contained in a {@link ArrayMap}. Changes in the {@link
 * MapValuesCollection} will update the underlying {@link ArrayMap} and vice versa.
 */
public final class MapValuesCollection<T> implements Collection<T> {

    public final ArrayMap map;

  public MapValuesCollection(ArrayMap<?,T> map) {
    this.map = map;
  }

  @Override
  public boolean add(T value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends T> collection) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    var map = this.map;
    map.clear();
  }

  @Override
  public boolean contains(Object o) {
    var map = this.map;
    return map.indexOfValue(o) >= 0;
  }

  @Override
  public boolean containsAll(Collection<?> collection) {
    // Checks each element with contains; an empty collection gives true.
    Iterator<?> objectIterator = collection.iterator();

    while(objectIterator.hasNext()) {
      var obj = objectIterator.next();
      if (!this.contains(obj)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean isEmpty() {
    var map = this.map;
    return map.isEmpty();
  }

  @Override
  public Iterator<T> iterator() {
    return new ArrayMapIterator<>(map, 1);
  }

  @Override
  public boolean remove(Object o) {
    var map = this.map;
    // Only one mapping is removed, even when several hold an equal value.
    int index = map.indexOfValue(o);
      if (index >= 0) {
        map.removeAt(index);
        return true;
      }
    return false;
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    var Omap = this.map;
    boolean modified = false;
    int i = 0;

    // After removeAt, the later entries shift down one slot, so i and N both step back to test the
    // entry that moved into slot i. For example, with values [a,b,b] and b to remove, slot 1 goes,
    // the second b moves into slot 1, is tested and removed, leaving [a].
    for(int N = Omap.size; i < N; ++i) {
      if (collection.contains(Omap.valueAt(i))) {
        Omap.removeAt(i);
        --i;
        --N;
        modified = true;
      }
    }

    return modified;
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    var Omap = this.map;
    boolean modified = false;
    int i = 0;

    // Uses the same shifting walk as removeAll, but removes the entries whose value the collection
    // does not contain.
    for(int N = Omap.size; i < N; ++i) {
      if (!collection.contains(Omap.valueAt(i))) {
        Omap.removeAt(i);
        --i;
        --N;
        modified = true;
      }
    }

    return modified;
  }

  @Override
  public  int size() {
    var map = this.map;
    return map.size;
  }

  @Override
  public Object[] toArray() {
    var map = this.map;
      int N = map.size;
      Object[] result = new Object[N];

      for(int i = 0; i < N; ++i) {
        result[i] = map.valueAt(i);
      }

      return result;
  }

  @Override
  public <T1> T1[] toArray(T1[] result) {
    var map = this.map;
      int N = map.size;
      // Follows the same array rules as the key view: a new array when the given one is too small,
      // and a null after the last value when it is larger.
      if (result.length < N) {
        Class<?> clazz = result.getClass().getComponentType();
        result = (T1[]) Array.newInstance(clazz, N);
      }

      for(int i = 0; i < N; ++i) {
        result[i] = (T1) map.valueAt(i);
      }

      if (result.length > N) {
        result[N] = null;
      }

      return result;
  }

}
