/*
 * Holds one row of the mkey table. It has the logical master key index, the real slot of the
 * master key, the real slots of its four TAK/TPK/TDK/TEK keys, and a 0/1 TMS flag. Every field
 * starts at 0, and DBUtils copies each field to and from the column of the same role.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

public class KeyBean {
    private int mKeyIndex = 0;//主密钥在数据库中的索引值
    private int mKeyRealIndex = 0;//主密钥保存的实际索引值
    private int isTmsKey = 0;//是否为TMS密钥 0 不是  1 是
    private int takRealIndex = 0;//TAK密钥实际索引值
    private int tpkRealIndex = 0;//TPK密钥实际索引值
    private int tdkRealIndex = 0;//TDK密钥实际索引值
    private int tekRealIndex = 0;//TEK密钥实际索引值

    public int getIsTmsKey() {
        return isTmsKey;
    }

    public int getTakRealIndex() {
        return takRealIndex;
    }

    public int getTdkRealIndex() {
        return tdkRealIndex;
    }

    public int getTekRealIndex() {
        return tekRealIndex;
    }

    public int getTpkRealIndex() {
        return tpkRealIndex;
    }

    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public int getmKeyRealIndex() {
        return mKeyRealIndex;
    }

    public void setIsTmsKey(int isTmsKey) {
        this.isTmsKey = isTmsKey;
    }

    public void setTakRealIndex(int takRealIndex) {
        this.takRealIndex = takRealIndex;
    }

    public void setTdkRealIndex(int tdkRealIndex) {
        this.tdkRealIndex = tdkRealIndex;
    }

    public void setTekRealIndex(int tekRealIndex) {
        this.tekRealIndex = tekRealIndex;
    }

    public void setTpkRealIndex(int tpkRealIndex) {
        this.tpkRealIndex = tpkRealIndex;
    }

    public void setmKeyIndex(int mKeyIndex) {
        this.mKeyIndex = mKeyIndex;
    }

    public void setmKeyRealIndex(int mKeyRealIndex) {
        this.mKeyRealIndex = mKeyRealIndex;
    }

    /**
     * Sets only the two master key indexes. isTmsKey and the four real indexes stay 0.
     */
    public KeyBean(int mKeyIndex, int mKeyRealIndex) {
        this.mKeyIndex = mKeyIndex;
        this.mKeyRealIndex = mKeyRealIndex;
    }

    /**
     * Chains to the two-argument constructor, then sets the flag. The four real indexes still stay
     * 0.
     */
    public KeyBean(int mKeyIndex, int mKeyRealIndex, int isTmsKey) {
        this(mKeyIndex, mKeyRealIndex);
        this.isTmsKey = isTmsKey;
    }

    /**
     * DBUtils builds beans with this constructor and then fills every field through the setters.
     */
    public KeyBean() {

    }


}
