/*
 * One indexed acquirer key with its check value, stored as byte arrays plus an index byte; getters
 * only, so these read null or 0.
 */
package com.dorvovan.oaf.apiv3.emv;

public class RupayPRMAcqKeyNonLegacyEntity {
    private byte mKeyIndex;
    private byte[] mPRMacqKey;
    private byte[] mPRMacqKCV;
    public byte getKeyIndex() {
        return mKeyIndex;
    }
    public byte[] getPRMacqKey() {
        return mPRMacqKey;
    }
    public byte[] getPRMacqKCV() {
        return mPRMacqKCV;
    }
}
