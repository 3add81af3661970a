package app.device2;

import s1.Frame;

public final class ResponseWrapper extends Frame {
    /**
     * The payload is untyped and null until assigned, so readers must cast it.
     */
    public Object payload;

    public ResponseWrapper(int frameType) {
        super(frameType);
    }
}
