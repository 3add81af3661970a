/*
 * Mutable holder for the card type, password, mode and zone of an EEPROM update, kept together so
 * an update call receives them as one object.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * 更新EEPROM参数实体，包含操作的卡类型、工作模式、区号、操作密码
 *
 * Update EEPROM parameter entity, including operation card type, working mode, zone, operation password
 */
public class UpdateECEntity {
    private CardTypeEnum cardType;
    private byte[] pwd;
    private int mode;
    private int zone;

    public UpdateECEntity(CardTypeEnum cardType, byte[] pwd, int mode, int zone) {
        this.cardType = cardType;
        // Stores the caller's array reference, not a copy, so later changes the caller makes to
        // that array show up here, and getPwd hands out that same array.
        this.pwd = pwd;
        this.mode = mode;
        this.zone = zone;
    }

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getMode() {
        return mode;
    }

    public byte[] getPwd() {
        return pwd;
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

    public void setPwd(byte[] pwd) {
        this.pwd = pwd;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public UpdateECEntity() {
    }


}
