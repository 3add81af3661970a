/*
 * Exposes the keys of an ArrayMap as a set whose reads and writes go straight to that map.
 * Iteration uses ArrayMapIterator kind 1, and size is the map's entryCount. The mutating methods
 * call checkMutable on the map before touching it.
 */
package app.arraymap;

import app.collections.AbstractSetBase;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public final class MapKeySetView extends AbstractSetBase implements Serializable {
    public final ArrayMap map;
    public static final MapKeySetView EMPTY = new MapKeySetView(ArrayMap.EMPTY);

    public MapKeySetView() {
        super(0);
        ArrayMap map = new ArrayMap();
        this.map = map;
    }

    public MapKeySetView(ArrayMap map) {
        super(0);
        map.getClass();
        this.map = map;
    }

    @Override
    public final int getSize() {
        return map.entryCount;
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean add(Object key) {
        int index = map.addKey(key);
        // Only a non-negative index from addKey counts as an added key.
        return index >= 0;
    }

    public boolean remove(Object key) {
        // checkMutable runs before the lookup, so it is reached even when the key is absent.
        map.checkMutable();
        int index = map.indexOfKey(key);
        boolean remove = true;
        if (index < 0) {
            remove = false;
            return remove;
        }
        map.removeAt(index);
        return remove;
    }

    public void clear() {
        map.clear();
    }

    public Iterator iterator() {
        ArrayMap arrayMap = map;
        arrayMap.getClass();
        return new ArrayMapIterator(arrayMap, 1);
    }

    public boolean addAll(Collection collection) {
        collection.getClass();
        // The check runs once up front, before the superclass loops over the collection.
        map.checkMutable();
        return super.addAll(collection);
    }

    public boolean removeAll(Collection collection) {
        collection.getClass();
        map.checkMutable();
        return super.removeAll(collection);
    }

    public boolean retainAll(Collection collection) {
        collection.getClass();
        map.checkMutable();
        return super.retainAll(collection);
    }
}
