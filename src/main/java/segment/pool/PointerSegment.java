package segment.pool;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import context.ContextHolder;
import coroutines.PendingState;
import queue.QueueConfig;
import queue.QueueSegment;

/**
 * Segment that, in addition to its cleaned slots, counts "pointers" to it.
 * It is logically removed only when its counter reaches {@link #maxSlots()} and it has a next node.
 */
public abstract class PointerSegment extends BaseSegment implements PendingState {
    /**
     * Id of this segment.
     */
    @SuppressWarnings({"PackageVisibleField", "RedundantSuppression"})
    public final long id;

    /**
     * Layout of this field:
     * - Lower 16 bits count the cleaned slots.
     * - The remaining bits store the number of pointers to this segment.
     */
    @SuppressWarnings({"unused"})
    private volatile int cleanedAndPointers;

    /**
     * All reads and updates of the packed counter go through this updater.
     */
    @SuppressWarnings("PackageVisibleField")
    public static final AtomicIntegerFieldUpdater pointersUpdater = AtomicIntegerFieldUpdater
        .newUpdater(PointerSegment.class, "cleanedAndPointers");

    public PointerSegment(long id, QueueSegment prev, int numberOfSlots) {
        super(prev);
        this.id = id;
        // Pointer bits start at numberOfSlots and the cleaned count at zero; 4 slots gives 4 << 16
        // = 262144.
        this.cleanedAndPointers = numberOfSlots << 16;
    }

    @Override
    public final boolean isRemoved() {
        // If maxSlots() is below 65536, the whole word equals maxSlots() only when no pointers
        // remain and every slot is cleaned.
        return pointersUpdater.get(this) == maxSlots() && getNext() != null;
    }

    /**
     * Removes a pointer from this segment, returns `true` if this segment is then logically removed.
     */
    public final boolean releasePointer() {
        // 65536 is one pointer (1 << 16). For example, 1 pointer and 3 cleaned slots is 65539;
        // releasing the pointer leaves 3.
        return pointersUpdater.addAndGet(this, -65536) == maxSlots() && getNext() != null;
    }

    /**
     * Marks a single slot as cleaned and removes this segment once the cleaned count reaches the segment size.
     */
    public final void markCleaned() {
        // This compares the whole word, so it matches only while the pointer bits are zero.
        if (pointersUpdater.incrementAndGet(this) == maxSlots()) remove();
    }

    /**
     * Tries to atomically add a pointer to this segment, returns `false` if this segment is logically removed.
     */
    public final boolean tryAddPointer() {
        // Retry until the word is unchanged between the read and the CAS, so the check and the
        // increment see the same value.
        while (true) {
            int cur = pointersUpdater.get(this);
            if (cur == maxSlots() && getNext() != null) return false;
            if (pointersUpdater.compareAndSet(this, cur, cur + 65536)) return true;
        }
    }

    public abstract int maxSlots();

    /**
     * Clean the slot at the specified index. After invocation of this method, references from this slot
     * to the continuation or element stored in this slot should be cleaned, so that they can be garbage-collected.
     */
    public abstract void onSlotCleared(int index, ContextHolder context);
}
