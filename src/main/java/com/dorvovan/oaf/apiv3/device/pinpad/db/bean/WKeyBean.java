/*
 * Holds one wkey row, a logical index paired with the real slot index. Both fields are 0 after the
 * no-argument constructor.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

public class WKeyBean {
    private int wKeyIndex;
    private int wKeyRealIndex;

    public WKeyBean(int wKeyIndex, int wKeyRealIndex) {
        this.wKeyIndex = wKeyIndex;
        this.wKeyRealIndex = wKeyRealIndex;
    }

    public WKeyBean() {
    }
    public int getwKeyIndex() {
        return wKeyIndex;
    }

    public int getwKeyRealIndex() {
        return wKeyRealIndex;
    }

    public void setwKeyIndex(int wKeyIndex) {
        this.wKeyIndex = wKeyIndex;
    }

    public void setwKeyRealIndex(int wKeyRealIndex) {
        this.wKeyRealIndex = wKeyRealIndex;
    }
}
