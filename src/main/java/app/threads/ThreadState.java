package app.threads;

/**
 * Per-thread state that FormatThreadLocal can hand out (its type 12); it holds nothing yet.
 */
public final class ThreadState {
}
