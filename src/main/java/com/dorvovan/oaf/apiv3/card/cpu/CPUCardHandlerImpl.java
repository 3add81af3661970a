/*
 * Sends APDUs to a smart card in one slot and manages that slot's power, using either the device's
 * native Ddi functions or an ExternalReader. The exchange and power-off methods pick their path
 * from the slot fixed at construction and the reader type set by initCardReader. An RF slot uses
 * the external reader when the type is OUTER and the native RF calls otherwise, while every other
 * slot uses the native ICC/PSAM calls with a mapped slot number. Power changes are recorded in the
 * shared PowerOnStatusKeeper. Failures, including missing native libraries or methods, come back
 * as null, false or -1 instead of exceptions.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

class CPUCardHandlerImpl implements CPUCardHandler {

    private Context mContext;

    /**
     * Stays INNER until initCardReader changes it, so the native Ddi calls are used by default.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;
    /**
     * Only consulted when mReaderType is OUTER.
     */
    private ExternalReader externalReader= new ExternalReader();
    private CardSlotTypeEnum slotType;


    public CPUCardHandlerImpl(Context context, CardSlotTypeEnum cardSlotType) {
        mContext = context;
        slotType = cardSlotType;
    }


    /**
     * @param cApdu apdu request
     * @return response bytes, or null on failure
     */
    @Override
    public byte[] exchangeAPDUCmd(byte[] cApdu) {
        try {
            // An empty or null command is rejected before any reader is touched.
            if (cApdu == null || cApdu.length <= 0) {
                return null;
            }
            int ret;
            // Shared receive buffer; rApduLen[0] is filled in by whichever call runs and marks how
            // many bytes of it are valid.
            byte[] rApdu = new byte[1024];
            int[] rApduLen = new int[1];

            if (slotType == CardSlotTypeEnum.RF) {
                if (mReaderType == ReaderTypeEnum.OUTER) {
                    ret = externalReader.exchangeApdu(cApdu, rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", ret);
                }else {
                    ret = Ddi.ddi_rf_exchange_apdu(cApdu, cApdu.length, rApdu, rApduLen, 1023);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
                }
            } else {
                // Contact and PSAM slots are addressed by the device slot number that
                // CardUtils.getFactSlotNo derives from the slot enum.
                ret = Ddi.ddi_iccpsam_exchange_apdu(CardUtils.getFactSlotNo(slotType), cApdu, cApdu.length, rApdu, rApduLen, 1023);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);

            }
            // Only a zero return counts as success; the response is trimmed to the reported
            // length, so a card answering 5 bytes yields a 5-byte array.
            if (ret == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                return Arrays.copyOfRange(rApdu, 0, rApduLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param apdu
     * @return 0 on success, -2 for a null entity, -1 on failure
     */
    @Override
    public int exchangeAPDUCmd(APDUEntity apdu) {
        try {
            if (apdu == null) {
                return -2;
            }
            LogUtils.debug("APDU数据\n" +
                            "getCla:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apdu.getCla()}) +
                            "\ngetIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apdu.getIns()}) +
                            "\ngetLc:" + apdu.getLc() +
                            "\ngetLe:" + apdu.getLe() +
                            "\ngetP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apdu.getP1()}) +
                            "\ngetP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apdu.getP2()}) +
                            "\ngetDataIn:" + ByteUtils.byteArray2HexStringWithSpace(apdu.getDataIn())
            );

            // Sized for the worst case of CLA, INS, P1, P2, Lc and Le (6 bytes) plus the data; pos
            // tracks how much is actually used.
            byte[] cApdu = new byte[6 + apdu.getLc()];

            byte[] rApdu = new byte[1024];
            int[] rApduLen = new int[1];

            int pos = 0;
            cApdu[pos++] = apdu.getCla();
            cApdu[pos++] = apdu.getIns();
            cApdu[pos++] = apdu.getP1();
            cApdu[pos++] = apdu.getP2();

            // The Lc byte and the data are written only when the low byte of Lc is nonzero; with
            // Lc 0 the header is followed directly by Le.
            if ((apdu.getLc() & 0xFF) > 0) {
                cApdu[pos++] = (byte) (apdu.getLc() & 0xFF);
                System.arraycopy(apdu.getDataIn(), 0, cApdu, pos, apdu.getLc());
                pos += apdu.getLc();
            }

            // Only an Le of -1 leaves the Le byte off. Example: Lc 3 with Le 0 gives pos 4+1+3+1 =
            // 9, while Lc 0 with Le -1 gives a 4-byte command.
            if (apdu.getLe() != -1 && (apdu.getLe() & 0xFF) >= 0) {
                cApdu[pos++] = (byte) (apdu.getLe() & 0xFF);
            }

            LogUtils.debug("cApdu:{},length:{}", ByteUtils.byteArray2HexStringWithSpace(cApdu), pos);
            int ret;
            if (slotType == CardSlotTypeEnum.RF) {
                if (mReaderType == ReaderTypeEnum.OUTER) {
                    // The external reader is given a copy cut to pos, whereas the native calls get
                    // the full buffer plus pos as the length.
                    ret = externalReader.exchangeApdu(Arrays.copyOf(cApdu, pos), rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", ret);
                }else {
                    ret = Ddi.ddi_rf_exchange_apdu(cApdu, pos, rApdu, rApduLen, 1023);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
                }

            } else {
                ret = Ddi.ddi_iccpsam_exchange_apdu(CardUtils.getFactSlotNo(slotType), cApdu, pos, rApdu, rApduLen, 1023);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
            }
            if (ret == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                // A successful exchange still fails with -1 if fewer than two bytes come back,
                // since the status words can't be read.
                if (rApduLen[0] >= 2) {
                    // The last two response bytes are the status words. Example: 5 bytes received
                    // gives swa = byte 3, swb = byte 4, and dataOut of the first 3 bytes with
                    // dataOutLen 3.
                    byte swa = rApdu[rApduLen[0] - 2];
                    byte swb = rApdu[rApduLen[0] - 1];
                    apdu.setSwa(swa);
                    apdu.setSwb(swb);

                    apdu.setDataOut(Arrays.copyOfRange(rApdu, 0, rApduLen[0] - 2));
                    apdu.setDataOutLen(rApduLen[0] - 2);
                    return 0;
                }
                return -1;
            }
            LogUtils.debug("exchangeAPDUCmd fail");
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] apdu) {
        try {
            if (apdu == null){
                return null;
            }

            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(apdu));
            // The request goes through a native ioctl wrapped in StrRfIdcApdu structs, not through
            // the slot or reader-type paths above.
            StrRfIdcApdu inApdu = new StrRfIdcApdu();
            StrRfIdcApdu outApdu = new StrRfIdcApdu();
            inApdu.setLen(apdu.length);
            inApdu.setApdu(apdu);
            int result = Ddi.ddi_innerkey_ioctl_identity_card(inApdu, outApdu);
            LogUtils.debug("result:{}", result);
            if (result == 0) {

                LogUtils.debug("out len:{}", outApdu.getLen());
                LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(outApdu.getApdu()));
                // The output struct's buffer is returned as it stands; getLen is only logged.
                return outApdu.getApdu();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void initCardReader(ReaderTypeEnum type) {
        mReaderType = type;
    }

    @Override
    public String readUid() {
        try {
            byte[] bUid = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(bUid);
            if (ret == 0) {
                // The first byte of the buffer is the UID length and the UID follows it, so
                // bUid[0] = 4 returns bytes 1 to 4 as hex.
                return ByteUtils.byteArray2HexString(Arrays.copyOfRange(bUid, 1, 1 + bUid[0]));
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean active() {
        try {


            // A slot flagged as pre-powered skips activation: the flag is cleared while the slot
            // stays marked on, so this shortcut works once.
            if (PowerOnStatusKeeper.getInstance().isPrePowerOn(slotType)){
                PowerOnStatusKeeper.getInstance().setStatus(slotType,true,false);
                return true;
            }

            int ret;
            if (mReaderType == ReaderTypeEnum.OUTER) {
                ret = externalReader.active();
            }else {

                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("activate return:{}", ret);
            }

            // Only a successful activation marks the slot powered on in the shared keeper.
            if (ret == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(slotType,true);
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("active fail");
        }
        return false;
    }

    @Override
    public void powerOff() {
        try {
            if (slotType == CardSlotTypeEnum.RF) {
                LogUtils.debug("非接卡槽关闭");
                if (mReaderType == ReaderTypeEnum.OUTER) {
                    externalReader.powerOff();
                }else {
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                Ddi.ddi_iccpsam_poweroff(CardUtils.getFactSlotNo(slotType));
                Ddi.ddi_iccpsam_close(CardUtils.getFactSlotNo(slotType));
            }
            // The slot is marked off after the calls even though their return values are ignored.
            PowerOnStatusKeeper.getInstance().setStatus(slotType,false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean powerOn(byte[] out) {
        try {
            if (out == null){
                return false;
            }
            if (slotType == CardSlotTypeEnum.RF) {
                // RF slots report success at once, leaving out unwritten and the power status
                // unchanged.
                return true;
            }

            byte[] atr = new byte[64];
            int ret = Ddi.ddi_iccpsam_poweron(CardUtils.getFactSlotNo(slotType), atr);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", ret);
            if (ret == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(slotType,true);
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(atr));
                // atr[0] holds the ATR length, and the copy includes that length byte, so atr[0] =
                // 9 copies 10 bytes; out must hold at least atr[0]+1 bytes or the copy throws and
                // false is returned.
                System.arraycopy(atr, 0, out, 0, atr[0] + 1);
                return true;
            }

            LogUtils.debug("poweron fail");

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean remove() {
        try {
            int result;
            if (mReaderType == ReaderTypeEnum.OUTER) {
                // With an external reader there is no native removal call, so removal always
                // counts as success and clears the slot status.
                result = 0;
            }else {
                result = Ddi.ddi_rf_remove();
            }

            LogUtils.debug("remove return:{}", result);

            if (result == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(slotType,false);
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("remove fail");
        }
        return false;
    }
}
