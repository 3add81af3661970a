/*
 * Holds one dynamic reader limit entry: a program id, flags for the status, AuthOfZero and three
 * reader limit checks, the three limit values as byte arrays, an AuthOfZero option and a support
 * flag. There are no setters or constructor, so the arrays read null, the flags read false and the
 * option reads 0.
 */
package com.dorvovan.oaf.apiv3.emv;

public class DynamicReaderLimitEntity {
    private byte[] mAppProgID;
    private boolean mStatusCheck;
    private boolean mAuthOfZeroCheck;
    private int mAuthOfZeroCheckOption;
    private boolean mReaderContactlessTransLimitCheck;
    private boolean mReaderCVMReqLimitCheck;
    private boolean mReaderContactlessFloorLimitCheck;
    /**
     * Each limit array pairs with the boolean check flag of the same name above it.
     */
    private byte[] mReaderContactlessTransLimit;
    private byte[] mReaderCVMReqLimit;
    private byte[] mReaderContactlessFloorLimit;
    private boolean mDrlSupport;
    public byte[] getAppProgID() {
        return mAppProgID;
    }
    public boolean isStatusCheck() {
        return mStatusCheck;
    }
    public boolean isAuthOfZeroCheck() {
        return mAuthOfZeroCheck;
    }
    public int getAuthOfZeroCheckOption() {
        return mAuthOfZeroCheckOption;
    }
    public boolean isReaderContactlessTransLimitCheck() {
        return mReaderContactlessTransLimitCheck;
    }
    public boolean isReaderCVMReqLimitCheck() {
        return mReaderCVMReqLimitCheck;
    }
    public boolean isReaderContactlessFloorLimitCheck() {
        return mReaderContactlessFloorLimitCheck;
    }
    public byte[] getReaderContactlessTransLimit() {
        return mReaderContactlessTransLimit;
    }
    public byte[] getReaderCVMReqLimit() {
        return mReaderCVMReqLimit;
    }
    public byte[] getReaderContactlessFloorLimit() {
        return mReaderContactlessFloorLimit;
    }
    public boolean isDrlSupport() {
        return mDrlSupport;
    }
}
