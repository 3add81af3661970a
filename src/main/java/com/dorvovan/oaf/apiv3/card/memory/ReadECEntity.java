/*
 * Mutable holder for the card type, mode and zone of an EEPROM read; values are stored exactly as
 * given, with no checks.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * 读EEPROM参数实体，包含操作的卡类型、工作模式、区号
 *
 * Read EEPROM parameter entity, including operation card type, working mode and zone
 */
public class ReadECEntity {
    private CardTypeEnum cardType;
    private int mode;
    private int zone;

    public ReadECEntity(CardTypeEnum cardType, int mode, int zone) {
        this.cardType = cardType;
        this.mode = mode;
        this.zone = zone;
    }

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getMode() {
        return mode;
    }

    public int getZone() {
        return zone;
    }

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
    /**
     * Leaves card type null and mode and zone zero, so a caller using this form must set them
     * before the entity is used.
     */
    public ReadECEntity() {
    }
}
