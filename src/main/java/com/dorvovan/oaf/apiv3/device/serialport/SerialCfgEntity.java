/*
 * Serial line settings with getters only; with no setters or constructor, each field reads 0.
 */
package com.dorvovan.oaf.apiv3.device.serialport;

public class SerialCfgEntity {
    private int mBaudRate;
    private int mParity;
    private int mDataBits;
    private int mStopBits;
    public int getBaudRate() {
        return mBaudRate;
    }
    public int getParity() {
        return mParity;
    }
    public int getDataBits() {
        return mDataBits;
    }
    public int getStopBits() {
        return mStopBits;
    }
}
