package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrComAttr {
    private int mBaud;
    private int mParity;
    private int mDatabits;
    private int mStopbits;
    public void setBaud(int arg0) {
        this.mBaud = arg0;
    }
    public void setParity(int arg0) {
        this.mParity = arg0;
    }
    public void setDatabits(int arg0) {
        this.mDatabits = arg0;
    }
    public void setStopbits(int arg0) {
        this.mStopbits = arg0;
    }
}
