/*
 * Declares power, activation, UID, removal and reader setup calls for a CPU card, and APDU
 * exchange either as raw bytes or through an APDUEntity.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

public interface CPUCardHandler {
    byte[] exchangeAPDUCmd(byte[] cApdu);
    int exchangeAPDUCmd(APDUEntity apdu);
    byte[] exchangeAPDUCmdForIdentityCard(byte[] apdu);
    void initCardReader(ReaderTypeEnum type);
    String readUid();
    boolean active();
    void powerOff();
    boolean powerOn(byte[] out);
    boolean remove();
}
