/*
 * EventBus payload carrying the current sync progress text. SyncController shows it in the
 * progress dialog, and restoreProgress reads the one held in SyncDataWorker.activeRequest.
 */
package app.sync;

public final class SyncMessageEvent {

    public String message;
}
