/*
 * Creates daemon threads at a fixed priority, named by the prefix plus a counter that starts at 1
 * and is shared atomically by all callers. For example, the prefix pantheon-io- yields
 * pantheon-io-1, then pantheon-io-2.
 */
package app.asynctask;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
	public final String namePrefix;
	public final int priority;
	public final AtomicInteger threadCounter = new AtomicInteger(0);

	public NamedThreadFactory(String prefix, int priority) {
		this.namePrefix = prefix;
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, namePrefix + threadCounter.incrementAndGet());
		// As daemon threads, these do not keep the JVM running once other threads end.
		thread.setDaemon(true);
		thread.setPriority(priority);
		return thread;
	}
}
