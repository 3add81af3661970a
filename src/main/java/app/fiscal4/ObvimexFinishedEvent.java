package app.fiscal4;

/**
 * Posted on the event bus when the background fiscalization of pending invoices has finished.
 */
public final class ObvimexFinishedEvent {
}
