/*
 * Holds TVR and TSI bytes. The setters and getters use only the private mTvr and mTsi; the public
 * tvr and tsi fields are separate and are not touched by them.
 */
package com.dorvovan.oaf.apiv3.emv;

public class PayWaveResultEntity {
    private byte[] mTvr;
    private byte[] mTsi;
    public void setTvr(byte[] arg0) {
        this.mTvr = arg0;
    }
    public void setTsi(byte[] arg0) {
        this.mTsi = arg0;
    }
    public byte[] getTvr() {
        return mTvr;
    }
    public byte[] getTsi() {
        return mTsi;
    }
    public byte[] tsi;
    public byte[] tvr;
}
