/*
 * Receives a frame exchange's result: ExternalComm and ElectronicSignComm pass 0 with the answer's
 * data, or -1 with null.
 */
package com.dorvovan.external;

public interface OnFrameListener {
    void onCommResult(int retCode, byte[] outputBytes);
}
