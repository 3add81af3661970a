/*
 * Weak reference that also holds a tag strongly, so the tag still identifies an entry after its
 * referent is collected and enqueued.
 */
package app.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Reference with a tag
 */
public final class WeakTagReference<K, V> extends WeakReference<V> {
	public final K tag;

	public WeakTagReference(K tag, V referent, ReferenceQueue<? super V> queue) {
		super(referent, queue);
		this.tag = tag;
	}
}
