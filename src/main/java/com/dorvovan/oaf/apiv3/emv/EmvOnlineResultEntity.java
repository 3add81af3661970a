package com.dorvovan.oaf.apiv3.emv;

public class EmvOnlineResultEntity {
    private CharSequence mRejCode;
    private CharSequence mAuthCode;
    private byte[] mRecvField55;
    public CharSequence getRejCode() {
        return mRejCode;
    }
    public CharSequence getAuthCode() {
        return mAuthCode;
    }
    public byte[] getRecvField55() {
        return mRecvField55;
    }
}
