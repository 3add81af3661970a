/*
 * Mutable holder that bundles the card type, zone, start address and length of one read. Nothing
 * here checks that address plus readLen fits the zone, so that check belongs to the code that
 * performs the read.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * 读参数实体，包含操作的卡类型、区号、起始地址、读取长度
 *
 * Read parameter entity, including the card type, zone,
 * starting address and read length
 */
public class ReadEntity {

    private CardTypeEnum cardType;
    private int zone;
    private int address;
    private int readLen;

    /**
     * Zone comes before address here, unlike EraseEntity which takes address first, so positional
     * arguments must follow this order.
     */
    public ReadEntity(CardTypeEnum cardType, int zone, int address, int readLen) {
        this.cardType = cardType;
        this.zone = zone;
        this.address = address;
        this.readLen = readLen;
    }

    public int getAddress() {
        return address;
    }

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getReadLen() {
        return readLen;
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

    public void setReadLen(int readLen) {
        this.readLen = readLen;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public ReadEntity() {
    }


}
