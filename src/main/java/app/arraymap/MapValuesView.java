/*
 * Exposes the values of an ArrayMap as a collection backed by that map: reads, removal and clear
 * reach the map, while add and addAll always throw UnsupportedOperationException. Iteration uses
 * ArrayMapIterator kind 2.
 */
package app.arraymap;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public final class MapValuesView extends AbstractCollection implements Collection, r9.a_2 {
    public final ArrayMap map;

    public MapValuesView(ArrayMap map) {
        this.map = map;
    }

    @Override
    public final int size() {
        return map.entryCount;
    }

    @Override
    public final boolean contains(Object o) {
        return map.containsValue(o);
    }

    @Override
    public final boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        // The null check on the argument comes first, so a null collection raises
        // NullPointerException rather than UnsupportedOperationException.
        collection.getClass();
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        map.clear();
    }

    @Override
    public final Iterator iterator() {
        ArrayMap arrayMap = map;
        arrayMap.getClass();
        return new ArrayMapIterator(arrayMap, 2);
    }

    @Override
    public final boolean remove(Object obj) {
        map.checkMutable();
        // Only the single entry at the index that indexOfValue returns is removed, even if other
        // entries hold an equal value.
        int index = map.indexOfValue(obj);
        if (index < 0) {
            return false;
        }
        map.removeAt(index);
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        collection.getClass();
        map.checkMutable();
        // AbstractCollection removes through this view's iterator, whose remove() ends in
        // ArrayMap.removeAt.
        return super.removeAll(collection);
    }

    @Override
    public final boolean retainAll(Collection collection) {
        collection.getClass();
        map.checkMutable();
        return super.retainAll(collection);
    }
}
