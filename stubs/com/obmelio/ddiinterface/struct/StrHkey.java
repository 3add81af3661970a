package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrHkey {
    private byte[] mIndata;
    private int mLen;
    private int mHalf;
    private int mArea;
    private int mIndex;
    private int mOutdata;
    public void setIndata(byte[] arg0) {
        this.mIndata = arg0;
    }
    public void setLen(int arg0) {
        this.mLen = arg0;
    }
    public void setHalf(int arg0) {
        this.mHalf = arg0;
    }
    public void setArea(int arg0) {
        this.mArea = arg0;
    }
    public void setIndex(int arg0) {
        this.mIndex = arg0;
    }
    public int getOutdata() {
        return mOutdata;
    }
}
