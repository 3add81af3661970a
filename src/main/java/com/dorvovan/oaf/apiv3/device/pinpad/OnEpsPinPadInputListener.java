/*
 * Receives key bytes during input, then an int result with an int array.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnEpsPinPadInputListener {
    void onSendKey(byte arg0);
    void onInputResult(int arg0, int[] arg1);
}
