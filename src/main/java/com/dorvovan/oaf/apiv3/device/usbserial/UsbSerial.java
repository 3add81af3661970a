/*
 * Opens a USB serial port from a config and listener, then reads and writes with timeouts.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public interface UsbSerial {
    int open(UsbSerialCfgEntity cfgEntity, OnUsbSerialReadListener onReadListener);
    int close();
    int read(byte[] data, int timeout);
    int write(byte[] bytes, int timeout);
    void clrBuffer();
}
