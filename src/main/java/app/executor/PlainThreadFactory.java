package app.executor;

import threading.CrashSafeThread;

import java.util.concurrent.ThreadFactory;

/**
 * Wraps each runnable in a CrashSafeThread; this factory sets no name of its own.
 */
@SuppressWarnings("ClassCanBeRecord")
public final class PlainThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new CrashSafeThread(runnable);
    }
}
