/*
 * Holds one load-log record from a card: P1, P2, before and after values, date, time, country
 * code, merchant name bytes and ATC. Each is set through its own setter. getTransDate,
 * getTransTime and getMerName return the stored values unchanged.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvCardLoadLogEntity {
    private String mP1;
    private String mP2;
    private String mBefore;
    private String mAfter;
    private String mTransDate;
    private String mTransTime;
    private String mCntCode;
    /**
     * Kept as raw bytes, so decoding the merchant name's characters is left to whoever reads it.
     */
    private byte[] mMerName;
    private String mAtc;
    public void setP1(String arg0) {
        this.mP1 = arg0;
    }
    public void setP2(String arg0) {
        this.mP2 = arg0;
    }
    public void setBefore(String arg0) {
        this.mBefore = arg0;
    }
    public void setAfter(String arg0) {
        this.mAfter = arg0;
    }
    public void setTransDate(String arg0) {
        this.mTransDate = arg0;
    }
    public void setTransTime(String arg0) {
        this.mTransTime = arg0;
    }
    public void setCntCode(String arg0) {
        this.mCntCode = arg0;
    }
    public void setMerName(byte[] arg0) {
        this.mMerName = arg0;
    }
    public void setAtc(String arg0) {
        this.mAtc = arg0;
    }
    public String getTransDate() {
        return mTransDate;
    }
    public String getTransTime() {
        return mTransTime;
    }
    public int getCntCode() {
        return 0;
    }
    public byte[] getMerName() {
        return mMerName;
    }
    public int getP1() {
        return 0;
    }
    public int getP2() {
        return 0;
    }
    public int getBefore() {
        return 0;
    }
    public int getAfter() {
        return 0;
    }
}
