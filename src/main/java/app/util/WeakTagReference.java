package app.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Reference with a tag
 */
public final class WeakTagReference extends WeakReference {
	/**
	 * Held strongly, so it stays usable after the referent is cleared and enqueued.
	 */
	public final Object tag;

	public WeakTagReference(Object tag, Object referent, ReferenceQueue queue) {
		super(referent, queue);
		this.tag = tag;
	}
}
