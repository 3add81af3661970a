/*
 * A map whose values are held through references registered with one shared queue, so that entries
 * whose values were collected can be dropped. Most operations first call expungeStaleEntries,
 * which drains the queue, and then work on the inner map. Lookups go through getReferent, which
 * returns null for a missing reference or a collected value.
 */
package app.util;

import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map that automatically cleans up its stale entries by using {@link WeakReference WeakReferences}
 * as its values.
 * 
 * @param <K> The key type.
 */
public final class WeakValueMap<K> extends AbstractMap<K, Object> {

	public final HashMap<K, WeakTagReference<K, Object>> map = new HashMap<>(1);

	// Common referenceQueue for all references of this map instance
	public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();

	public static <K> Object getReferent(WeakTagReference<K, Object> ref) {
		return ref == null ? null : ref.get();
	}

	public final void expungeStaleEntries() {
		WeakTagReference<K, Object> ref;

		// Remove all stale references and corresponding map entries
		while ((ref = (WeakTagReference<K, Object>) referenceQueue.poll()) != null)
			map.remove(ref.tag, ref);
	}

	@Override
	public final void clear() {
		map.clear();
	}

	@Override
	public final boolean containsKey(Object key) {
		expungeStaleEntries();
		return map.containsKey(key);
	}

	@Override
	public final boolean containsValue(Object value) {
		expungeStaleEntries();

		// Compares by identity, not equals, so an equal but distinct object is not found.
		for (var entry : map.entrySet())
			if (value == getReferent(entry.getValue()))
				return true;

		return false;
	}

	@Override
	public final Set<Entry<K, Object>> entrySet() {
		expungeStaleEntries();

		// A snapshot of the entries; a value collected after the expunge shows up as a null value
		// here.
		Set<Entry<K, Object>> set = new LinkedHashSet<>();

		for (var entry : map.entrySet())
			set.add(new SimpleEntry<>(entry.getKey(), getReferent(entry.getValue())));

		return set;
	}

	@Override
	public final Object get(Object key) {
		expungeStaleEntries();
		return getReferent(map.get(key));
	}

	@Override
	public final Set<K> keySet() {
		expungeStaleEntries();
		// Returns the inner map's live key set, so removing a key through it removes the entry
		// itself.
		return map.keySet();
	}

	@Override
	public final Object put(K key, Object value) {
		expungeStaleEntries();
		var ref = new WeakTagReference<>(key, value, referenceQueue);
		// Returns the previous value, or null if it was already collected or never set.
		return getReferent(map.put(key, ref));
	}

	@Override
	public final Object remove(Object key) {
		return getReferent(map.remove(key));
	}

	@Override
	public final int size() {
		expungeStaleEntries();
		return map.size();
	}

	@Override
	public final Collection<Object> values() {
		expungeStaleEntries();

		Collection<Object> list = new ArrayList<>();

		for (var ref : map.values())
			list.add(getReferent(ref));

		return list;
	}
}
