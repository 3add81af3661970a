/*
 * Defines a reader whose slots are named by CardSlotTypeEnum and are opened and closed per slot.
 * searchCard watches a set of slots up to a timeout and reports through OnCardInfoListener, and
 * stopSearch ends the search. getRfCardInfo fills a passed Type A or Type B entity.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import java.util.HashSet;

public interface CardReader {
    void close(CardSlotTypeEnum cardSlot);
    int getRfCardInfo(TypeAInfoEntity typeAInfoEntity);
    int getRfCardInfo(TypeBInfoEntity typeBInfoEntity);
    RfCardTypeEnum getRfCardType(CardSlotTypeEnum slotTypeEnum);
    boolean isCardExist(CardSlotTypeEnum slotTypeEnum);
    void open(CardSlotTypeEnum cardSlot);
    int searchCard(HashSet<CardSlotTypeEnum> cardSlotTypeEnums, int timeOut, OnCardInfoListener onCardInfoListener);
    void setETU(CardSlotTypeEnum slotTypeEnum, int etu);
    void setFelicaRequestCode(byte requestCode);
    void setFelicaSystemCode(byte[] sysCode);
    void setMagReaderRawData(boolean rawdata);
    void setReadOnlyOneCardType(RfCardTypeEnum type);
    int setSearchReader(ReaderTypeEnum type);
    void setSupportFelica(boolean isSupport);
    void stopSearch();
}
