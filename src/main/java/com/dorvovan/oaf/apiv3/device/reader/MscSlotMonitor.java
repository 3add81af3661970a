/*
 * Polls the magnetic stripe reader once per call and turns one swipe into a card result. The
 * constructor resets and opens the reader; run reads all three tracks and decodes the packed
 * status word. It stores each track as text and, unless raw data is requested, derives the card
 * number, expiry, service code, chip flag and per-track errors. It closes the reader and reports
 * through the observer. A call that finds no swipe returns without reporting, so the search thread
 * simply calls run again.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class MscSlotMonitor implements Monitor {
    /**
     * Static, so it holds the flag passed to the most recently built monitor. When true, run keeps
     * only the raw track strings and sets no card number, expiry, service code or track error
     * fields.
     */
    private static Boolean mMagReaderRawData;

    private final CardInfoEntity mCardInfo;
    private final OnCardInfoListener mListener;
    private final SlotMonitorListener mObserver;

    /**
     * Closes, reopens and clears the magnetic reader, so each new monitor starts from a freshly
     * opened device whatever state an earlier monitor left it in.
     */
    public MscSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, boolean magReaderRawData) {
        mListener = listener;
        mCardInfo = new CardInfoEntity();
        Ddi.ddi_mag_close();
        Ddi.ddi_mag_open();
        Ddi.ddi_mag_clear();
        mMagReaderRawData = magReaderRawData;
        mObserver = observer;
        LogUtils.debug("开启磁条卡槽寻卡");
    }

    @Override
    public void close() {
        LogUtils.debug("磁条卡槽关闭");
        Ddi.ddi_mag_clear();
        Ddi.ddi_mag_close();
    }

    @Override
    public void run() {
        byte[] track1 = new byte[512];
        byte[] track2 = new byte[512];
        byte[] track3 = new byte[512];
        int result = Ddi.ddi_mag_read(track1, track2, track3);

        byte track3_stat = (byte) (result & 0xFF);
        byte track2_stat = (byte) ((result >> 8) & 0xFF);
        byte track1_stat = (byte) ((result >> 16) & 0xFF);
        byte status = (byte) ((result >> 24) & 0xFF);

        // -8 is 0xFFFFFFF8, whose top byte is also 0xFF. This test must therefore come before the
        // status test, or a bad swipe would be ignored as "no card".
        if (result == -8) {
            if (mListener != null) {
                mListener.onSwipeIncorrect();
            }
            return;
        }

        // A top byte of 0xFF means no swipe data yet; returning lets the thread poll again.
        if (status == -1) {
            return;
        }

        // Return code sent with the result: 0 unless a track error is found below.
        int mValidCardNumber = 0;

        mCardInfo.cardExistslot = CardSlotTypeEnum.SWIPE;

        int index = 0;

        // The buffers start zeroed, so the text of each track ends at its first zero byte. A track
        // with no data gives index 0 and leaves the matching field unchanged.
        while (index < 512 && track1[index] != 0) {
            index++;
        }
        if (index > 0) {
            byte[] tk1 = Arrays.copyOfRange(track1, 0, index);
            mCardInfo.tk1 = (ByteUtils.asciiByteArray2String(tk1));
        }

        index = 0;
        while (index < 512 && track2[index] != 0) {
            index++;
        }
        if (index > 0) {
            byte[] tk2 = Arrays.copyOfRange(track2, 0, index);
            mCardInfo.tk2 = (ByteUtils.asciiByteArray2String(tk2));
        }

        index = 0;
        while (index < 512 && track3[index] != 0) {
            index++;
        }
        if (index > 0) {
            byte[] tk3 = Arrays.copyOfRange(track3, 0, index);
            mCardInfo.tk3 = (ByteUtils.asciiByteArray2String(tk3));
        }

        if (!mMagReaderRawData) {
            // The card number is the track 2 text before the first '=' or, failing that, before
            // 'D'. With "1234567890123456=2512", cardNo becomes "1234567890123456". A separator at
            // index 0, or a track of 13 characters or fewer, sets no number.
            if (mCardInfo.getTk2() != null && mCardInfo.getTk2().length() > 13) {
                int doubletPosition = mCardInfo.getTk2().indexOf("=");

                if (doubletPosition > 0) {
                    mCardInfo.cardNo = (mCardInfo.getTk2().substring(0, doubletPosition));
                } else {
                    // Upper-casing first lets a lowercase 'd' separator match as well.
                    doubletPosition = mCardInfo.getTk2().toUpperCase().indexOf("D");
                    if (doubletPosition > 0) {
                        mCardInfo.cardNo = (mCardInfo.getTk2().substring(0, doubletPosition));
                    }
                }
            }

            // Expiry and service code come only from track 2. Track 3 is used for the chip flag
            // only when track 2 is empty.
            if (!TextUtils.isEmpty(mCardInfo.getTk2())) {
                mCardInfo.expiredDate = TrackUtils.getExpiredDate(mCardInfo.getTk2());
                mCardInfo.serviceCode = TrackUtils.getServiceCode(mCardInfo.getTk2());
                mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk2());
            } else if (!TextUtils.isEmpty(mCardInfo.getTk3())) {
                mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk3());
            }

            // Status 0x00 leaves the error field null (track read fine). 0x01, 0x03, 0x04 and 0x05
            // map to specific errors, and any other byte maps to OTHER_ERROR. Tracks 2 and 3 use
            // the same table.
            switch (track1_stat) {
                case 0x03:
                    mCardInfo.tk1ErrInfo = (TrackErrorEnum.PARITY_ERROR);
                    break;
                case 0x04:
                    mCardInfo.tk1ErrInfo = (TrackErrorEnum.LRC_ERROR);
                    break;
                case 0x05:
                    mCardInfo.tk1ErrInfo = (TrackErrorEnum.NO_STRIPE);
                    break;
                case 0x00:
                    break;
                case 0x01:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.READ_ERROR;
                    break;
                default:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.OTHER_ERROR;
                    break;
            }
            switch (track2_stat) {
                case 0x03:
                    mCardInfo.tk2ErrInfo = (TrackErrorEnum.PARITY_ERROR);
                    break;
                case 0x04:
                    mCardInfo.tk2ErrInfo = (TrackErrorEnum.LRC_ERROR);
                    break;
                case 0x05:
                    mCardInfo.tk2ErrInfo = (TrackErrorEnum.NO_STRIPE);
                    break;
                case 0x00:
                    break;
                case 0x01:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.READ_ERROR;
                    break;
                default:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.OTHER_ERROR;
                    break;
            }
            switch (track3_stat) {
                case 0x03:
                    mCardInfo.tk3ErrInfo = (TrackErrorEnum.PARITY_ERROR);
                    break;
                case 0x04:
                    mCardInfo.tk3ErrInfo = (TrackErrorEnum.LRC_ERROR);
                    break;
                case 0x05:
                    mCardInfo.tk3ErrInfo = (TrackErrorEnum.NO_STRIPE);
                    break;
                case 0x00:
                    break;
                case 0x01:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.READ_ERROR;
                    break;
                default:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.OTHER_ERROR;
                    break;
            }
        }

        // Any track error turns the whole swipe into return code -5999. The card info is still
        // delivered so the listener can inspect it.
        if (mCardInfo.getTk1ErrInfo() != null || mCardInfo.getTk2ErrInfo() != null || mCardInfo.getTk3ErrInfo() != null) {
            mValidCardNumber = -5999;
        }

        // The reader is closed before the observer runs. The observer then stops every other slot
        // and calls the listener while holding the SearchCard lock.
        close();
        mObserver.onResult(MscSlotMonitor.this, new SlotResult(mValidCardNumber, mCardInfo, mListener));
    }
}
