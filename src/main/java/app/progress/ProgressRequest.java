package app.progress;

/**
 * A progress dialog that BackupWorkerFragment is to show (show true) or dismiss (show false) once
 * it is resumed: the message's string id and the dialog's fragment tag.
 */
public final class ProgressRequest {
    public final int messageId;
    public final Object tag;
    public final boolean show;

    public ProgressRequest(int messageId, Object tag, boolean show) {
        this.messageId = messageId;
        this.tag = tag;
        this.show = show;
    }
}
