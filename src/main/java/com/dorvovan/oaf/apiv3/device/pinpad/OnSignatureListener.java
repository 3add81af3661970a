/*
 * Receives an int result and the bytes of a signature.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public interface OnSignatureListener {
    void onSignatureResult(int arg0, byte[] arg1);
}
