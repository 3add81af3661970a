/*
 * Thread factory that wraps each runnable in a TaskRunnable tied to this factory, lets the
 * PlainThreadFactory create the thread, and names it from a per-factory counter.
 */
package app.executor;

import androidx.annotation.NonNull;

import app.background.TaskRunnable;

import com.bumptech.glide.load.engine.executor.GlideExecutor.UncaughtThrowableStrategy;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final PlainThreadFactory delegate;
    public final String threadName;
    public final UncaughtThrowableStrategy exceptionHandler;
    public final AtomicInteger threadCounter = new AtomicInteger();
    public final boolean daemon;

    public NamedThreadFactory(PlainThreadFactory plainThreadFactory, String threadName, boolean daemon) {
        this.delegate = plainThreadFactory;
        this.threadName = threadName;
        // Always DEFAULT, because the constructor takes no strategy.
        this.exceptionHandler = UncaughtThrowableStrategy.DEFAULT;
        this.daemon = daemon;
    }

    @NonNull
    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = delegate.newThread(new TaskRunnable(8, this, runnable));
        thread.setName("glide-" + threadName + "-thread-" + threadCounter.getAndIncrement());
        return thread;
    }
}
