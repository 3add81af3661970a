package app.crypto;

import java.util.Date;

/**
 * Header of a fiscal request or response: the message identifier and its time.
 */
public final class MessageHeader {
    public final int kind;
    public String messageId;
    public Date dateTime;

    public MessageHeader(int kind) {
        this.kind = kind;
    }
}
