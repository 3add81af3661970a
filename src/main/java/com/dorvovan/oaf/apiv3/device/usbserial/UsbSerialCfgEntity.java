/*
 * Two ids used to open a USB serial port; with no setters, both read 0.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public class UsbSerialCfgEntity {
    private int mVid;
    private int mPid;
    public int getVid() {
        return mVid;
    }
    public int getPid() {
        return mPid;
    }
}
