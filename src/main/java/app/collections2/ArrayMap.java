package app.collections2;

import app.mapviews.MapEntrySet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} backed by the key and value arrays of {@link SimpleArrayMap}. The key set, value
 * collection and entry set views are created lazily and write through to this map.
 */
public class ArrayMap<K,V> extends SimpleArrayMap<K,V> implements Map<K,V> {
    public MapKeySet keys;
    public MapValuesCollection values;
    public MapEntrySet entries;

  /**
   * Create a new {@link ArrayMap} with the given initial capacity.
   *
   * @param q the capacity to preallocate
   */
  public ArrayMap(int q) {
    super(q);
  }

  /**
   * Create a new {@link ArrayMap} with the mappings from the given {@link ArrayMap}.
   *
   * @param map the existing ArrayMap to copy.
   */
  public ArrayMap(ArrayMap<K, V> map) {
    // Starts at capacity 0 and calls SimpleArrayMap's putAll directly, not the Map overload below.
    super(0);
    super.putAll(map);
  }

  /**
   * Determine if the array map contains all of the given keys.
   *
   * @param keys the keys to check.
   *
   * @return {@code true} if all keys were found.
   */
  public boolean containsAllKeys(Collection<?> keys) {
    for (Object key : keys) if (!super.containsKey(key)) return false;
    return true;
  }

  /**
   * Inserts all of the given values into this map.
   *
   * @param map the given values to insert.
   */
  @Override
  public void putAll(Map<? extends K, ? extends V> map) {
    int N = map.size();
    // Grows once up front for every incoming entry. This may over-allocate when incoming keys
    // already exist here.
    ensureCapacity(size + N);
    for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Removes all of the given keys from the map.
   *
   * @param keys the keys to remove.
   * @return {@code true} if the size of the map changed after this call.
   */
  public boolean removeAllKeys(Collection<?> keys) {
    // Reports a change by comparing sizes. Absent keys and repeated keys in the collection have no
    // effect.
    int i = size;
    for (Object key : keys) super.remove(key);
    return i != size;
  }

  /**
   * Remove all of the mappings for keys not contained in the given collection.
   *
   * @param keys the keys to retain in this map.
   * @return {@code true} if the set of mapping changed after this call.
   */
  public boolean retainAllKeys(Collection<?> keys) {
    boolean changed = false;
    // Walks backward because removeAt(i) only shifts entries above i, and those were already
    // checked.
    for (int i = size - 1; i >= 0; --i) {
      if (!keys.contains(keyAt(i))) {
        removeAt(i);
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public Set entrySet() {
    // Each view is created once and cached, so repeated calls return the same object that writes
    // through to this map.
    var set = entries;
    if (set == null) {
      set = new MapEntrySet(this, 2);
      entries = set;
    }
    return set;
  }

  @Override
  public Set keySet() {
    var set = keys;
    if (set == null) {
      set = new MapKeySet(this);
      keys = set;
    }
    return set;
  }

  @Override
  public Collection values() {
    var set = values;
    if (set == null) {
      set = new MapValuesCollection(this);
      values = set;
    }
    return set;
  }
}
