/*
 * Getters only for the online reply's reject code, auth code and received field 55 bytes, so unset
 * values read null.
 */
package com.dorvovan.oaf.apiv3.emv;

public class EmvOnlineResultEntity {
    private String mRejCode;
    private String mAuthCode;
    private byte[] mRecvField55;
    public String getRejCode() {
        return mRejCode;
    }
    public String getAuthCode() {
        return mAuthCode;
    }
    public byte[] getRecvField55() {
        return mRecvField55;
    }
}
