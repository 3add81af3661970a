/*
 * Receives bytes read from a USB serial port opened with this listener.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public interface OnUsbSerialReadListener {
    void onReadResult(byte[] arg0);
}
