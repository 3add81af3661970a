/*
 * Plain mutable holder that bundles the parameters of one erase as a single object. It does no
 * checking, so any range checks on address, length or zone are left to the code that performs the
 * erase.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * 擦除参数实体，包含操作的卡类型、起始地址、擦除长度、区号
 *
 * Erase parameter entity, including the card type to be operated,
 * starting address, erase length and zone
 */
public class EraseEntity {
    private CardTypeEnum cardType;
    private int address;
    private int eraseLen;
    private int zone;

    public EraseEntity(CardTypeEnum cardType, int address, int eraseLen, int zone) {
        this.cardType = cardType;
        this.address = address;
        this.eraseLen = eraseLen;
        this.zone = zone;
    }

    public int getAddress() {
        return address;
    }

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getEraseLen() {
        return eraseLen;
    }

    public int getZone() {
        return zone;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
    }

    public void setEraseLen(int eraseLen) {
        this.eraseLen = eraseLen;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    /**
     * No-argument form for building the entity step by step through the setters; card type stays
     * null and the ints stay zero until they are set.
     */
    public EraseEntity() {
    }
}
