package app.executor;

import java.util.concurrent.ThreadFactory;

/**
 * Wraps each runnable in a plain Thread; this factory sets no name of its own.
 */
@SuppressWarnings("ClassCanBeRecord")
public final class PlainThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }
}
