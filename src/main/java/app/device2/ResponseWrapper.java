package app.device2;

import app.crypto.FiscalMessage;

public final class ResponseWrapper extends FiscalMessage {
    /**
     * The payload is untyped and null until assigned, so readers must cast it.
     */
    public Object payload;

    public ResponseWrapper(int frameType) {
        super(frameType);
        // a message made here is a request: its header gets a new id and the time it is made
        ((app.crypto.MessageHeader) header).messageId = java.util.UUID.randomUUID().toString();
        ((app.crypto.MessageHeader) header).dateTime = new java.util.Date();
    }
}
