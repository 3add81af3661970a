/*
 * Receives key codes through onSendKey, and a result code with bytes.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnPinPadInputListener {
    void onInputResult(int arg0, byte[] arg1);
    void onSendKey(byte keyCode);
}
