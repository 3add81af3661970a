/*
 * Read-only holder a slot monitor passes to its observer: the return code, the card details
 * gathered, and the listener that MonitorObserver calls with them once other slots are stopped.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Description: 卡槽寻卡结果
 */
public class SlotResult {
    private int retCode;
    private CardInfoEntity cardInfoEntity;
    private OnCardInfoListener listener;

    public SlotResult(int retCode, CardInfoEntity cardInfoEntity, OnCardInfoListener listener) {
        this.retCode = retCode;
        this.cardInfoEntity = cardInfoEntity;
        this.listener = listener;
    }

    public CardInfoEntity getCardInfoEntity() {
        return cardInfoEntity;
    }

    public OnCardInfoListener getListener() {
        return listener;
    }

    public int getRetCode() {
        return retCode;
    }
}
