/*
 * Polls the contactless field for a card, using an external reader when one was supplied and the
 * built-in RF device otherwise. Each run call loops for about 100 ms. For the built-in device it
 * opens and powers the field once, sets Felica codes when enabled, and then checks the field
 * status. When a card is found it sets the card type, records the RF power state in
 * PowerOnStatusKeeper and reports code 0 to the observer. close powers the reader down and clears
 * that power state.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.obmelio.ddiinterface.Ddi;

class RfSlotMonitor implements Monitor {


    private ExternalReader mExternalReader = null;
    private ReaderTypeEnum mReaderTypeEnum = ReaderTypeEnum.INNER;
    /**
     * Set after the built-in field has been opened and powered, so later run calls only poll its
     * status. On model G870 it is never set to true.
     */
    private boolean mIsRfOpen = false;
    private OnCardInfoListener mListener;
    private final CardInfoEntity mCardInfo;
    private boolean mSupportFelica;
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;
    private final SlotMonitorListener mObserver;
    /**
     * When set to a type with its own power-on code, restricts power-on to that single card type.
     */
    private RfCardTypeEnum readOnlyOneCardType;

    /**
     * An external reader selects OUTER mode and is powered off first. Otherwise the built-in field
     * is closed, so run always starts from a closed state.
     */
    public RfSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, ExternalReader externalReader, boolean supportFelica,
                         byte[] felicaSystemCode, byte[] felicaRequestCode, RfCardTypeEnum _readOnlyOneCardType) {
        mListener = listener;
        mSupportFelica = supportFelica;
        mFelicaSystemCode = felicaSystemCode;
        mFelicaRequestCode = felicaRequestCode;
        readOnlyOneCardType = _readOnlyOneCardType;
        mCardInfo = new CardInfoEntity();
        mObserver = observer;
        if (externalReader != null) {
            mExternalReader = externalReader;
            mReaderTypeEnum = ReaderTypeEnum.OUTER;
            externalReader.powerOff();
        } else {
            mReaderTypeEnum = ReaderTypeEnum.INNER;
            Ddi.ddi_rf_close();
        }
        LogUtils.debug("开启非接卡槽寻卡");
    }

    /**
     * TYPE_A_CPU gives 1, TYPE_B_CPU gives 2 and FELICA gives 4. Any other or null type gives 4 if
     * Felica is supported, else 3. For example, a null type with Felica off returns 3.
     */
    private int rfPowerOnCardType() {
        //只找读一种卡的poweron类型
        if (readOnlyOneCardType != null) {
            switch (readOnlyOneCardType) {
                case TYPE_A_CPU:
                    return 1;
                case TYPE_B_CPU:
                    return 2;
                case FELICA:
                    return 4;
                default:
                    // other types fall back to the general power-on type
                    break;
            }
        }
        //找全部类型的poweron类型
        if (mSupportFelica) {
            return 4;
        } else {
            return 3;
        }
    }

    @Override
    public void close() {
        // Clears the RF power state first. For the built-in device the call order is remove, power
        // off, then close.
        PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        LogUtils.debug("非接卡槽关闭");
        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            mExternalReader.powerOff();
        } else {
            Ddi.ddi_rf_remove();
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
        }
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        boolean hasCard = false;
        while (true) {

            if (System.currentTimeMillis() - startTime > 100) {
                break;
            }

            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                byte[] atr = new byte[16];
                // A return of 0 means a card answered and its ATR was written into atr. Any other
                // value simply retries until the 100 ms window ends.
                int ret = mExternalReader.powerOn(500, atr);

                if (ret == 0) {
                    mExternalReader.active();
                    hasCard = true;
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                    // the first byte gives the position of the card type byte
                    mCardInfo.rfCardType = CardUtils.getRfCardType(atr[atr[0]]);
                    mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                    mCardInfo.isICC = true;
                    mObserver.onResult(RfSlotMonitor.this, new SlotResult(0, mCardInfo, mListener));
                    break;
                }
            } else {
                if (!mIsRfOpen) {
                    int ret = Ddi.ddi_rf_open();
                    LogUtils.debug("非接卡槽打开");
                    // Besides success, -3 from the open call is also accepted for the power-on
                    // steps. On other codes power-on is skipped, but the open flag is still set
                    // (except on G870), so later calls go straight to the status poll.
                    if (ret >= 0 || ret == -3) {
                        byte[] modle = new byte[1];
                        // A zero return from this control call is taken as the card already being
                        // powered by the device, and that is recorded as the RF power state.
                        if (Ddi.ddi_rf_ioctl_for_java(16, 1,
                                new byte[]{0x01}, new int[1], modle) == 0) {
                            LogUtils.debug("底层自动激活成功，自动上电");
                            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
                        }

                        if (mSupportFelica) {
                            if (mFelicaSystemCode != null) {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                            }
                            if (mFelicaRequestCode != null) {
                                // Only the first byte of the request code is passed, so a non-null
                                // array must hold at least one byte.
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                            }
                        }
                        ret = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    } else {
                        LogUtils.debug("ddi_rf_open ret:{}", ret);
                    }
                    // On G870 the flag stays false, so every loop iteration reopens and powers the
                    // field again, and the end of run closes it if no card was found.
                    if (!Build.MODEL.equals("G870")) {
                        mIsRfOpen = true;
                    }
                }
                int ret = Ddi.ddi_rf_get_status();
                // Status 0 or 1 keeps polling. Status 2 calls onMultipleCards but stays in the
                // loop, so it can fire several times within one 100 ms window.
                if (ret > 1) {
                    if (ret == 2) {
                        if (mListener != null) {
                            mListener.onMultipleCards();
                        }
                    } else {
                        RfCardTypeEnum type = null;
                        switch (ret) {
                            case 3:
                                //MOde A
                                type = RfCardTypeEnum.TYPE_A_CPU;
                                break;
                            case 4:
                                //MOde B
                                type = RfCardTypeEnum.TYPE_B_CPU;
                                break;
                            case 7:
                                //Felica
                                type = RfCardTypeEnum.FELICA;
                                break;
                            // For other statuses the type comes from the card's SAK byte. If that
                            // query fails, type stays null but the card is still reported.
                            default:
                                byte[] sak = new byte[1];
                                ret = Ddi.ddi_rf_ioctl_Sak(sak);
                                LogUtils.error("ddi_rf_ioctl_Sak ret:{}", ret);
                                if (ret == 0) {
                                    type = CardUtils.getRfCardType(sak[0]);
                                }
                                break;
                        }
                        hasCard = true;
                        mCardInfo.rfCardType = type;
                        mCardInfo.cardExistslot = CardSlotTypeEnum.RF;
                        mCardInfo.isICC = true;
                        // The observer stops the search from inside this call, so the thread ends
                        // once run returns.
                        mObserver.onResult(RfSlotMonitor.this, new SlotResult(0, mCardInfo, mListener));
                        break;
                    }
                }
            }
        }
        // Only G870 closes the field when no card was found, matching the reopen done on each of
        // its polls.
        if (!hasCard && Build.MODEL.equals("G870")) {
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("非接卡槽关闭");
            Ddi.ddi_rf_close();
            mIsRfOpen = false;
        }
    }
}
