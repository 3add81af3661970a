package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrRfIdcApdu {
    private int mLen;
    private byte[] mApdu;
    public void setLen(int arg0) {
        this.mLen = arg0;
    }
    public void setApdu(byte[] arg0) {
        this.mApdu = arg0;
    }
    public int getLen() {
        return mLen;
    }
    public byte[] getApdu() {
        return mApdu;
    }
}
