package com.dorvovan.external.protocol;

/** Receives the result of a frame exchange with an external device: 0 and the answer's data, or an error code. */
public interface OnFrameListener {
    void onCommResult(int retCode, byte[] data);
}
