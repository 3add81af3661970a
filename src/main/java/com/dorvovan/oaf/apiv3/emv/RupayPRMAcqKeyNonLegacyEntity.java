package com.dorvovan.oaf.apiv3.emv;

public class RupayPRMAcqKeyNonLegacyEntity {
    private int mKeyIndex;
    private byte[] mPRMacqKey;
    private byte[] mPRMacqKCV;
    public int getKeyIndex() {
        return mKeyIndex;
    }
    public byte[] getPRMacqKey() {
        return mPRMacqKey;
    }
    public byte[] getPRMacqKCV() {
        return mPRMacqKCV;
    }
}
