package app.memory;

import java.util.concurrent.locks.ReentrantLock;

/** The lock of one cache key and how many holders wait on or hold it. */
public final class KeyLock {
    public final ReentrantLock lock = new ReentrantLock();
    public int holdCount;
}
