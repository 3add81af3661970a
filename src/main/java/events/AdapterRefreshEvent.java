package events;

/**
 * Posted on the event bus when the table's item lists changed and their adapters must refresh.
 */
public final class AdapterRefreshEvent {
}
