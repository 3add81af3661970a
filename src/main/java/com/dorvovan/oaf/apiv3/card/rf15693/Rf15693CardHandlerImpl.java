/*
 * Drives a 15693 card through the native Ddi radio-frequency layer: open() opens the reader and
 * powers the field, close() removes the card and powers the field off, and each card operation in
 * between is one call to Ddi.ddi_rf_ioctl_for_java. Every such call gets a 100-byte parameter
 * buffer, an int array whose first slot carries a data length, and a 1024-byte data buffer, all
 * fresh on every call, so the instance keeps no card state between calls. Query methods parse the
 * data buffer or return null, while command methods pass the native status through
 * convertErrorCode. Exceptions and missing native methods are caught and turned into null or -1.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

public class Rf15693CardHandlerImpl implements Rf15693CardHandler {
    private Context mContext;

    private static final int RF15693_CMD_EXEC_SUCCESS = 0;
    private static final int RF15693_CMD_NOT_SUPPORT  = 1;
    private static final int RF15693_CMD_NOT_IDENTIFY = 2;
    private static final int RF15693_CMD_NOT_SUPPORT_OPTION = 3;
    private static final int RF15693_CMD_ERRCODE_NOT_SUPPORT  = 15;
    private static final int RF15693_CMD_BLOCK_NOT_EXIST  = 16;
    private static final int RF15693_CMD_BLOCK_CANNOT_LCOK_AGAIN = 17;
    private static final int RF15693_CMD_BLOCK_LOCKED = 18;
    private static final int RF15693_CMD_BLOCK_PROGROM_FAIL = 19;
    private static final int RF15693_CMD_BLOCK_LOCK_FAIL = 20;
    private static final int RF15693_CMD_OTHER_ERR = 21;
    private static final int RF15693_RESPONSE_SUCCESS = 0;
    private static final int RF15693_RESPONSE_FAILURE = 1;
    private static final int RF15693_PARAM_ERROR = 32;
    private static final int RF15693_CMD_EXEC_FAILURE = 255;

    /**
     * Command selectors passed as the first argument of ddi_rf_ioctl_for_java; each of the
     * fourteen is used by exactly one public method below.
     */
    private static final int DDI_RF_CTL_15693_GET_SYSINFO = 40;
    private static final int DDI_RF_CTL_15693_GET_SAFETY_INFO = 41;
    private static final int DDI_RF_CTL_15693_WRITE_SINGLE_BLOCK = 42;
    private static final int DDI_RF_CTL_15693_WRITE_MULTI_BLOCK = 43;
    private static final int DDI_RF_CTL_15693_READ_SINGLE_BLOCK = 44;
    private static final int DDI_RF_CTL_15693_READ_MULTI_BLOCK = 45;
    private static final int DDI_RF_CTL_15693_SELECT_TAG = 46;
    private static final int DDI_RF_CTL_15693_KEEP_CALM = 47;
    private static final int DDI_RF_CTL_15693_RESET_READY = 48;
    private static final int DDI_RF_CTL_15693_LOCK_BLOCK = 49;
    private static final int DDI_RF_CTL_15693_WRITE_AFI = 50;
    private static final int DDI_RF_CTL_15693_LOCK_AFI = 51;
    private static final int DDI_RF_CTL_15693_WRITE_DSFID = 52;
    private static final int DDI_RF_CTL_15693_LOCK_DSFID = 53;

    public Rf15693CardHandlerImpl(Context context){
        mContext=context;
    }

    @Override
    public void close() {
        // Shutdown order is remove, power off, then close, the reverse of open(), which opens
        // before powering on.
        LogUtils.debug("close contactless slot");
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }


    @Override
    public Rf15693CardEntity getCardInfo() {
        try {
            Rf15693CardEntity rf15693CardEntity = new Rf15693CardEntity();
            // Shared native call shape: wpInbuf holds command parameters, wpInbufLen[0] holds a
            // data length (in or out), and wpOutbuf receives response bytes or carries outgoing
            // data.
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            byte[] cardUid = new byte[8];
            wpInbufLen[0] = 0;
            // The second argument is the number of parameter bytes filled in wpInbuf: 0 here, 2 in
            // getCardSecInfo, 3 in the multi-block calls.
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_GET_SYSINFO, 0, wpInbuf,
                    wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("getCardInfo error ret = " + ret);
                return null;
            }
            // Response layout read here: byte 0 flag, bytes 1 to 8 UID, byte 9 DSFID, byte 10 AFI,
            // bytes 11 and 12 block count (high byte first), bytes 13 and 14 block size, byte 15
            // IC reference.
            rf15693CardEntity.setInfoFlag(wpOutbuf[0]);
            System.arraycopy(wpOutbuf, 1, cardUid, 0, cardUid.length);
            rf15693CardEntity.setCardUid(cardUid);
            rf15693CardEntity.setDsfid(wpOutbuf[9]);
            rf15693CardEntity.setAfi(wpOutbuf[10]);
            // Masks undo Java's signed bytes. For example, bytes 0x01 and 0x9C give 0x0100 + 0x9C
            // = 412; without the & 0xFF the 0x9C would add -100, and without & 0xFF00 a high byte
            // of 0x80 would shift to 0xFFFF8000.
            rf15693CardEntity.setTotalBlockNum(((wpOutbuf[11] << 8) & 0xFF00) + (wpOutbuf[12] & 0xFF));
            rf15693CardEntity.setSingleBlockSize(((wpOutbuf[13] << 8) & 0xFF00)
                    + (wpOutbuf[14] & 0xFF));
            rf15693CardEntity.setIcReference(wpOutbuf[15]);
            return rf15693CardEntity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] getCardSecInfo(byte startBlock, byte blockNum) {
        try {

            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            // Two parameter bytes: the first block and how many blocks to report on.
            wpInbuf[0] = startBlock;
            wpInbuf[1] = blockNum;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_GET_SAFETY_INFO, 2, wpInbuf,
                    wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("nfc_15693_get_card_SecInfo error ret = " + ret);
                return null;
            }
            // The native call reports how many bytes it wrote through wpInbufLen[0]. A negative
            // value or one above 1024 throws inside the copy below, and the catch turns that into
            // null.
            LogUtils.debug("return data len:{}", wpInbufLen[0]);
            byte[] secInfo = new byte[wpInbufLen[0]];
            System.arraycopy(wpOutbuf, 0, secInfo, 0, secInfo.length);
            return secInfo;
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isCardExist() {
        int isCardExistRet = Ddi.ddi_rf_get_status();
        LogUtils.debug("ddi_rf_get_status {}", isCardExistRet);
        // Only status values of 2 and above count as a card present; 0, 1 and any negative status
        // mean no card.
        return isCardExistRet > 1;
    }

    @Override
    public int keepCalm() {

        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_KEEP_CALM,
                    0, wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("keep_calm error,ret = " + ret);
            }
            // On success convertErrorCode returns 0. Native failures are logged first and then
            // mapped to -2, -4 or -1.
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        // Reached only when the native call throws, so callers see the same -1 as an unmapped
        // native failure.
        return -1;
    }

    @Override
    public int lockAfi() {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_AFI, 0,
                    wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("lock_afi error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int lockBlock(byte blockId) {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            // The one parameter byte is the block number to lock, so the count argument is 1.
            wpInbuf[0] = blockId;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_BLOCK, 1,
                    wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("lock_block error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int lockDsfid() {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_DSFID, 0,
                    wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("lock_dsfid error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError  ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public boolean open() {
        LogUtils.debug("open contactless slot");
        // The result of opening the reader is not checked; only the power-on status decides the
        // return value.
        Ddi.ddi_rf_open();
        int ret = Ddi.ddi_rf_poweron(15);
        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
        // Returns true only for a zero power-on status, so a failed power-on leaves the slot
        // opened but reports false.
        return ret == 0;
    }

    @Override
    public byte[] readMultiBlock(byte startBlock, byte blockNum, byte blockSize) {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            // Three parameter bytes: start block, block count and per-block size, matching the
            // count argument 3.
            wpInbuf[0] = startBlock;
            wpInbuf[1] = blockNum;
            wpInbuf[2] = blockSize;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_READ_MULTI_BLOCK, 3,
                    wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("read_multi_block error,ret = " + ret);
                return null;
            }
            LogUtils.debug("read data len: {}", wpInbufLen[0]);
            // The length of the result comes from the native report, not from blockNum *
            // blockSize, so a short read gives a shorter array.
            byte[] readBlockData = new byte[wpInbufLen[0]];
            System.arraycopy(wpOutbuf, 0, readBlockData, 0, readBlockData.length);
            return readBlockData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] readSingleBlock(byte blockNum, byte blockSize) {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            // The result is fixed at 4 bytes whatever blockSize or the reported length is;
            // wpInbufLen starts as zeros because the array is new.
            byte[] readBlockData = new byte[4];
            wpInbuf[0] = blockNum;
            wpInbuf[1] = blockSize;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_READ_SINGLE_BLOCK,
                    2, wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("read_single_block error,ret = " + ret);
                return null;
            }
            LogUtils.debug("wpLen:{}", wpInbufLen[0]);
            // Only the first 4 response bytes are copied. The length logged above does not change
            // what is returned.
            System.arraycopy(wpOutbuf, 0, readBlockData, 0, 4);
            return readBlockData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            // Unlike the other query paths this returns from inside the catch, with the same null
            // result.
            return null;
        }
    }

    @Override
    public int resetReady() {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_RESET_READY, 0,
                    wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("reset_ready error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int selectTag() {

        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_SELECT_TAG, 0,
                    wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("slect_tag error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeAfi(byte afi) {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            // The new AFI value is the single parameter byte.
            wpInbuf[0] = afi;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_AFI,
                    1, wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("write_afi error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeDsfid(byte dsfid) {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            // The new DSFID value is the single parameter byte.
            wpInbuf[0] = dsfid;
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_DSFID,
                    1, wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("write_dsfid error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeMultiBlock(byte startBlock, byte blockNum, byte blockSize, byte[] wData) {
        try {
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];
            wpInbufLen[0] = 0;
            wpInbuf[0] = startBlock;
            wpInbuf[1] = blockNum;
            wpInbuf[2] = blockSize;
            // Outgoing block data travels in wpOutbuf with its length in wpInbufLen[0],
            // overwriting the 0 set just above. A null wData or one longer than 1024 bytes throws
            // here and ends in -1.
            wpInbufLen[0] = wData.length;
            System.arraycopy(wData, 0, wpOutbuf, 0, wData.length);
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_MULTI_BLOCK,
                    3, wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("write_multi_block error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeSingleBlock(byte blockNum, byte blockSize, byte[] wData) {
        try {
            // Null or short data returns -2 before any native call, the same code convertErrorCode
            // gives for native status -6.
            if (wData == null){
                LogUtils.error("write_data length error");
                return -2;
            }
            if (wData.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }
            byte[] wpInbuf = new byte[100];
            int[] wpInbufLen = new int[10];
            byte[] wpOutbuf = new byte[1024];

            wpInbuf[0] = blockNum;
            wpInbuf[1] = blockSize;
            // Exactly 4 bytes are sent. For a 6-byte wData, bytes 0 to 3 are written and bytes 4
            // and 5 are ignored.
            wpInbufLen[0] = 4;
            System.arraycopy(wData, 0, wpOutbuf, 0, 4);
            int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_SINGLE_BLOCK,
                    2, wpInbuf, wpInbufLen, wpOutbuf);
            if (ret != 0) {
                LogUtils.error("write_single_block error,ret = " + ret);
            }
            return convertErrorCode(ret);
        } catch (Exception| NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }
    /**
     * Maps native status to the values returned by the command methods: 0 stays 0, -6 becomes -2,
     * -7 becomes -4, and any other value, positive or negative, becomes -1, so it cannot be told
     * apart from a thrown error.
     */
    private int convertErrorCode(final int ret){
        if (ret == 0){
            return 0;
        }else if(ret == -6){
            return -2;
        } else if (ret == -7){
            return -4;
        }else{
            return -1;
        }
    }
}
