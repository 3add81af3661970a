package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrPiccAInfo {
    private int mUid_len;
    private byte[] mUid;
    private byte[] mSak;
    private byte[] mAtqa;
    private int mAts_len;
    private byte[] mAts;
    public int getUid_len() {
        return mUid_len;
    }
    public byte[] getUid() {
        return mUid;
    }
    public byte[] getSak() {
        return mSak;
    }
    public byte[] getAtqa() {
        return mAtqa;
    }
    public int getAts_len() {
        return mAts_len;
    }
    public byte[] getAts() {
        return mAts;
    }
}
