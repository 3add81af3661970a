/*
 * Maps each requested slot type to the monitor that polls it. RF gets an RfSlotMonitor built with
 * the external reader and Felica settings. The three ICC and three PSAM slots share
 * IccSlotMonitor, and every other type falls back to MscSlotMonitor with the raw-data flag.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡槽寻卡对象工厂
 */
class SlotMonitorFactory {

    public SlotMonitorFactory() {
    }

    public static Monitor create(SlotMonitorListener observer, CardSlotTypeEnum check, OnCardInfoListener listener, ExternalReader externalReader, boolean supportFelica
            , byte[] felicaSystemCode, byte[] felicaRequestCode, RfCardTypeEnum readOnlyOneCardType, boolean magReaderRawData) {
        switch (check) {
            case RF:
                return new RfSlotMonitor(observer, listener, externalReader, supportFelica, felicaSystemCode, felicaRequestCode, readOnlyOneCardType);
            case ICC1:
            case ICC2:
            case ICC3:
            case PSAM1:
            case PSAM2:
            case PSAM3:
                return new IccSlotMonitor(observer, listener);
            default:
                return new MscSlotMonitor(observer, listener, magReaderRawData);
        }
    }
}
