/*
 * Holds one public key entry, identified by its RID and index, with its modulus, exponent and
 * checksum kept as strings, plus an expiry date and hash and algorithm indicators. Each setter
 * stores its argument unchanged and the matching getter returns it, so nothing here checks format,
 * length or whether the checksum matches.
 */
package com.dorvovan.oaf.apiv3.emv;

public class CapkEntity {
    private String mRid;
    private int mCapkIdx;
    private String mExpireDate;
    private int mHashInd;
    private int mArithInd;
    /**
     * Stored exactly as passed; any formatting, such as case or length, is left to the caller.
     */
    private String mModulus;
    private String mExponent;
    private String mCheckSum;
    public void setRid(String arg0) {
        this.mRid = arg0;
    }
    public void setCapkIdx(int arg0) {
        this.mCapkIdx = arg0;
    }
    public void setExpireDate(String arg0) {
        this.mExpireDate = arg0;
    }
    public void setHashInd(int arg0) {
        this.mHashInd = arg0;
    }
    public void setArithInd(int arg0) {
        this.mArithInd = arg0;
    }
    public void setModulus(String arg0) {
        this.mModulus = arg0;
    }
    public void setExponent(String arg0) {
        this.mExponent = arg0;
    }
    public void setCheckSum(String arg0) {
        this.mCheckSum = arg0;
    }
    public String getRid() {
        return mRid;
    }
    public int getCapkIdx() {
        return mCapkIdx;
    }
    public String getExpireDate() {
        return mExpireDate;
    }
    public int getHashInd() {
        return mHashInd;
    }
    public int getArithInd() {
        return mArithInd;
    }
    public String getModulus() {
        return mModulus;
    }
    public String getExponent() {
        return mExponent;
    }
    public String getCheckSum() {
        return mCheckSum;
    }
}
