package app.locking;

import java.util.ArrayDeque;

/** Released objects (key locks) kept in queue for reuse. */
public final class ObjectPool {
    public final int kind;
    public final ArrayDeque<Object> queue = new ArrayDeque<>();

    public ObjectPool(int kind) {
        this.kind = kind;
    }
}
