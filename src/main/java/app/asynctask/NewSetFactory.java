/*
 * Ignores its argument and returns a new thread-safe Set backed by a ConcurrentHashMap, one per
 * owner in UiTaskRunner.register.
 */
package app.asynctask;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class NewSetFactory implements Function {
	@Override
	public Object apply(Object o) {
		return Collections.newSetFromMap(new ConcurrentHashMap());
	}
}
