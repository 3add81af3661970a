/*
 * Argument of M1CardHandler's block calls: block number and the second block number desBlkNo, the
 * operation for operateBlock, and the block's data or value as read or written.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class BlockEntity {
    private byte[] mBlkData;
    private int mBlkValue;
    public void setBlkData(byte[] arg0) {
        this.mBlkData = arg0;
    }
    public byte[] getBlkData() {
        return mBlkData;
    }
    public void setBlkValue(int arg0) {
        this.mBlkValue = arg0;
    }
    public int getBlkValue() {
        return mBlkValue;
    }
    public int blkNo;
    public int desBlkNo;
    public M1CardOperTypeEnum operType;
}
