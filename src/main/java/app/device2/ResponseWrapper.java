package app.device2;

import app.crypto.FiscalMessage;

public final class ResponseWrapper extends FiscalMessage {
    /**
     * The payload is untyped and null until assigned, so readers must cast it.
     */
    public Object payload;

    public ResponseWrapper(int frameType) {
        super(frameType);
    }
}
