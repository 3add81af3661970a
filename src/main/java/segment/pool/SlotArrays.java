/*
 * Two parallel arrays of equal length, with one element and one pending continuation for each slot
 * index; both start empty.
 */
package segment.pool;

import context.ContextHolder;
import coroutines.PendingContinuation;

/**
 * _holder class_:
 * 1. slots field
 * 2. continuations field
 */
public final class SlotArrays {
    public final Object[] slots;
    public final PendingContinuation[] continuations;

    public SlotArrays(int size, ContextHolder contextHolder) {
        this.slots = new Object[size];
        this.continuations = new PendingContinuation[size];
    }
}
