/*
 * Watches the ICC1 contact slot as a Monitor. The constructor closes and then reopens the native
 * slot. Each run() reads the slot status once and, when a card is present, reports a SlotResult
 * with code 0 to the observer. close() closes the slot.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

class IccSlotMonitor implements Monitor {

    private final int mFactSlotNo;
    private OnCardInfoListener mListener;
    private final CardInfoEntity mCardInfo;
    private final SlotMonitorListener mObserver;

    public IccSlotMonitor(final SlotMonitorListener observer, OnCardInfoListener listener) {
        mListener = listener;
        // ICC1 maps to native slot 0.
        mFactSlotNo = CardUtils.getFactSlotNo(CardSlotTypeEnum.ICC1);
        mCardInfo = new CardInfoEntity();
        // Closing first means the open that follows starts from a closed slot.
        Ddi.ddi_iccpsam_close(mFactSlotNo);
        Ddi.ddi_iccpsam_open(mFactSlotNo);
        mObserver = observer;

        LogUtils.debug("开启IC卡槽寻卡");
    }

    @Override
    public void close() {
        LogUtils.debug("IC卡糟关闭");

        Ddi.ddi_iccpsam_close(mFactSlotNo);
    }

    @Override
    public void run() {
        // A status above 1 counts as a card, the same threshold isCardExist uses. Each report
        // reuses the same mCardInfo object, and nothing is reported when no card is present.
        if (Ddi.ddi_iccpsam_get_status(mFactSlotNo) > 1) {
            mCardInfo.cardExistslot = CardSlotTypeEnum.ICC1;
            mCardInfo.isICC = true;
            mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
        }
    }
}
