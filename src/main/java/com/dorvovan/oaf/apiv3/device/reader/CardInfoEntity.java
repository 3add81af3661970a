/*
 * Holds what a card read produced: card number, track strings, service code, expiry, ICC flag,
 * slot and one error value per track. Every setter except setCsn writes to the public fields
 * declared at the bottom, not to the private m-prefixed ones, and the getters read those same
 * public fields. Reading a public field directly therefore gives the same value as its accessor.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class CardInfoEntity {
    private String mCsn;
    private String mTk2;
    private String mServiceCode;
    private String mExpiredDate;
    private boolean mICC;
    private String mCardNo;
    private String mTk3;
    private Object mTk1ErrInfo;
    private Object mTk2ErrInfo;
    private Object mTk3ErrInfo;
    private CardSlotTypeEnum mCardExistslot;
    public void setCsn(String arg0) {
        this.mCsn = arg0;
    }
    public void setTk2(String arg0) {
        this.tk2 = arg0;
    }
    public void setServiceCode(String arg0) {
        this.serviceCode = arg0;
    }
    public void setExpiredDate(String arg0) {
        this.expiredDate = arg0;
    }
    public void setICC(boolean arg0) {
        this.isICC = arg0;
    }
    public void setCardNo(String arg0) {
        this.cardNo = arg0;
    }
    public String getTk2() {
        return tk2;
    }
    public String getTk3() {
        return tk3;
    }
    /**
     * Returns the public tk1ErrInfo, a TrackErrorEnum, widened to Object, so callers must cast it
     * to reach its constants; the tk2 and tk3 error getters below work the same way.
     */
    public Object getTk1ErrInfo() {
        return tk1ErrInfo;
    }
    public Object getTk2ErrInfo() {
        return tk2ErrInfo;
    }
    public Object getTk3ErrInfo() {
        return tk3ErrInfo;
    }
    public void setCardExistslot(CardSlotTypeEnum arg0) {
        this.cardExistslot = arg0;
    }
    public CardSlotTypeEnum cardExistslot;
    public String cardNo;
    public String expiredDate;
    public boolean isICC;
    public RfCardTypeEnum rfCardType;
    public String serviceCode;
    public String tk1;
    public TrackErrorEnum tk1ErrInfo;
    public String tk2;
    public TrackErrorEnum tk2ErrInfo;
    public String tk3;
    public TrackErrorEnum tk3ErrInfo;
}
