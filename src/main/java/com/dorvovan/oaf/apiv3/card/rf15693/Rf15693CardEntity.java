/*
 * Card information as Rf15693CardHandler.getCardInfo returns it: info flag, uid, DSFID, AFI, total
 * block count, size of one block and IC reference. The class has setters only, so its values
 * cannot be read back through it.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

public class Rf15693CardEntity {
    private byte mInfoFlag;
    private byte[] mCardUid;
    private byte mDsfid;
    private byte mAfi;
    private int mTotalBlockNum;
    private int mSingleBlockSize;
    private byte mIcReference;
    public void setInfoFlag(byte arg0) {
        this.mInfoFlag = arg0;
    }
    public void setCardUid(byte[] arg0) {
        this.mCardUid = arg0;
    }
    public void setDsfid(byte arg0) {
        this.mDsfid = arg0;
    }
    public void setAfi(byte arg0) {
        this.mAfi = arg0;
    }
    public void setTotalBlockNum(int arg0) {
        this.mTotalBlockNum = arg0;
    }
    public void setSingleBlockSize(int arg0) {
        this.mSingleBlockSize = arg0;
    }
    public void setIcReference(byte arg0) {
        this.mIcReference = arg0;
    }
}
