/*
 * One APDU exchange. The command side (class, instruction, P1, P2, Lc, Le and the input data) has
 * only getters, and the answer side (mSwa, mSwb, the output data and its length) has only setters.
 * It is the form of the exchange that CPUCardHandler.exchangeAPDUCmd takes besides raw bytes.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

public class APDUEntity {
    private byte mCla;
    private byte mIns;
    private int mLc;
    private int mLe;
    private byte mP1;
    private byte mP2;
    private byte[] mDataIn;
    private byte mSwa;
    private byte mSwb;
    private byte[] mDataOut;
    private int mDataOutLen;
    public byte getCla() {
        return mCla;
    }
    public byte getIns() {
        return mIns;
    }
    public int getLc() {
        return mLc;
    }
    public int getLe() {
        return mLe;
    }
    public byte getP1() {
        return mP1;
    }
    public byte getP2() {
        return mP2;
    }
    public byte[] getDataIn() {
        return mDataIn;
    }
    public void setSwa(byte arg0) {
        this.mSwa = arg0;
    }
    public void setSwb(byte arg0) {
        this.mSwb = arg0;
    }
    public void setDataOut(byte[] arg0) {
        this.mDataOut = arg0;
    }
    public void setDataOutLen(int arg0) {
        this.mDataOutLen = arg0;
    }
}
