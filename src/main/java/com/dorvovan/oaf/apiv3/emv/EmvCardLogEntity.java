/*
 * Holds one transaction-log record from a card: date, time, amount, other amount, country and
 * currency codes, merchant name bytes, serve type and ATC. Every value is a string except the
 * merchant name bytes. The class has setters only, so nothing in it reads the fields back.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvCardLogEntity {
    private String mTransDate;
    private String mTransTime;
    private String mAmt;
    private String mOtherAmt;
    private String mCntCode;
    private String mCurCode;
    /**
     * Raw bytes rather than a String, so no character encoding is applied when storing the name.
     */
    private byte[] mMerName;
    private String mServeType;
    private String mAtc;
    public void setTransDate(String arg0) {
        this.mTransDate = arg0;
    }
    public void setTransTime(String arg0) {
        this.mTransTime = arg0;
    }
    public void setAmt(String arg0) {
        this.mAmt = arg0;
    }
    public void setOtherAmt(String arg0) {
        this.mOtherAmt = arg0;
    }
    public void setCntCode(String arg0) {
        this.mCntCode = arg0;
    }
    public void setCurCode(String arg0) {
        this.mCurCode = arg0;
    }
    public void setMerName(byte[] arg0) {
        this.mMerName = arg0;
    }
    public void setServeType(String arg0) {
        this.mServeType = arg0;
    }
    public void setAtc(String arg0) {
        this.mAtc = arg0;
    }
}
