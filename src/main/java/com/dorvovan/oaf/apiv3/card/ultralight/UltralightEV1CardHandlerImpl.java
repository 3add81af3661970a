/*
 * Drives an Ultralight EV1 card through CardsJni.RFCmdIoctl, choosing each operation by a small
 * command code. Every method builds an int parameter array carrying addresses, plus an input byte
 * array and its length. It also supplies an output buffer and a one-element outLen array that the
 * native call fills. A return of 1 means success: data methods then copy and return outLen[0]
 * bytes, while status methods return 0; any other value yields null or -1. Nothing is caught here,
 * so exceptions from the native layer or from null input reach the caller, and no card state is
 * kept between calls.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class UltralightEV1CardHandlerImpl implements UltralightEV1CardHandler {
    private Context mContext;
    /**
     * Command codes that select the operation in RFCmdIoctl.
     */
    private final static int MIFARE_UL_EV1_GET_VERSION = 1;
    private final static int MIFARE_UL_EV1_READ = 2;
    private final static int MIFARE_UL_EV1_FAST_READ = 3;
    private final static int MIFARE_UL_EV1_WRITE = 4;
    private final static int MIFARE_UL_EV1_COMPATIBILITY_WRITE = 5;
    private final static int MIFARE_UL_EV1_READ_CNT = 6;
    private final static int MIFARE_UL_EV1_INCR_CNT = 7;
    private final static int MIFARE_UL_EV1_PWD_AUTH = 8;
    private final static int MIFARE_UL_EV1_READ_SIG = 9;
    private final static int MIFARE_UL_EV1_CHECK_TEARING_EVENT = 10;
    private final static int MIFARE_UL_EV1_VCSL = 11;

    public UltralightEV1CardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * Passes pwd and its full length with no address parameters. Reply bytes are copied only for
     * the debug log, and the outcome is reduced to 0 or -1. A null pwd throws NullPointerException
     * at pwd.length.
     */
    @Override
    public int authority(byte[] pwd) {
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        int[] intParam = {};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_PWD_AUTH, intParam, pwd, pwd.length, outData, outLen);
        LogUtils.debug("authority RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("authority data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int checkTearingEvent(byte addr) {
        LogUtils.debug("checkTearingEvent address:{}", addr);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        byte[] inData = {};
        // The address byte is widened to int with sign extension, so addresses 0x80 and above
        // reach the native call as negative values. Any reply bytes are only logged, and the
        // result is 0 or -1.
        int[] intParam = {addr};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_CHECK_TEARING_EVENT, intParam, inData, 0, outData, outLen);
        LogUtils.debug("checkTearingEvent RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("checkTearingEvent data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Both addresses reach the native call as sign-extended ints, while the buffer size below
     * masks them as unsigned. For example, start 0x10 and end 0x4F give (79 - 16 + 1) * 4 = 256
     * bytes. Start 5 and end 2 give -8, so the 128-byte floor applies.
     */
    @Override
    public byte[] fastRead(byte startBlockAddr, byte endBlockAddr) {
        LogUtils.debug("fastRead minAddress:{} maxAddress:{}", startBlockAddr, endBlockAddr);
        // The reply is copied out of a buffer sized for the requested range of 4-byte pages,
        // and never smaller than 128 bytes.
        byte[] outData = new byte[Math.max(128, ((endBlockAddr & 0xFF) - (startBlockAddr & 0xFF) + 1) * 4)];
        int[] outLen = new int[1];
        byte[] inData = {};
        int[] intParam = {startBlockAddr, endBlockAddr};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_FAST_READ, intParam, inData, 0, outData, outLen);
        LogUtils.debug("fastRead RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("fastRead data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            return null;
        }
    }

    /**
     * Sends no parameters or input, reads the reply into a 64-byte buffer and returns outLen[0]
     * bytes of it.
     */
    @Override
    public byte[] getCardVersion() {
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        byte[] inData = {};
        int[] intParam = {};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_GET_VERSION, intParam, inData, 0, outData, outLen);
        LogUtils.debug("getCardVersion RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("version data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            return null;
        }
    }

    /**
     * Sends data whole with the counter address in intParam, and its length is not checked here.
     * The reply bytes are only logged, and the result is 0 or -1.
     */
    @Override
    public int increaseCNT(byte increaseCNTAddr, byte[] data) {
        LogUtils.debug("increaseCNT address:{} data:{}", increaseCNTAddr, ByteUtils.byteArray2HexString(data));
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        int[] intParam = {increaseCNTAddr};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_INCR_CNT, intParam, data, data.length, outData, outLen);
        LogUtils.debug("increaseCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] returnData = new byte[outLen[0]];
            System.arraycopy(outData, 0, returnData, 0, outLen[0]);
            LogUtils.debug("increaseCNT data:{}", ByteUtils.byteArray2HexString(returnData));
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Returns the outLen[0] reply bytes from a 128-byte buffer. The address is sign-extended like
     * every int parameter in this class.
     */
    @Override
    public byte[] read(byte blockAddr) {
        LogUtils.debug("read address:{}", blockAddr);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        byte[] inData = {};
        int[] intParam = {blockAddr};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_READ, intParam, inData, 0, outData, outLen);
        LogUtils.debug("read RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("read data:{}", ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            return null;
        }
    }

    /**
     * Sends the counter number in intParam and returns the reply from a 64-byte buffer.
     */
    @Override
    public byte[] readCNT(byte readCNTAddr) {
        LogUtils.debug("readCNT address:{}", readCNTAddr);
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        byte[] inData = {};
        int[] intParam = {readCNTAddr};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_READ_CNT, intParam, inData, 0, outData, outLen);
        LogUtils.debug("readCNT RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("readCNT:{}", ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            return null;
        }
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG");
        byte[] outData = new byte[64];
        int[] outLen = new int[1];
        byte[] inData = {};
        // Passes a single 0 parameter, where getCardVersion passes an empty array.
        int[] intParam = {0};
        int ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_READ_SIG, intParam, inData, 0, outData, outLen);
        LogUtils.debug("readSIG RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("readSIG:{}", ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            return null;
        }
    }

    @Override
    public int write(byte writeAddr, byte[] writeData, boolean isCompatibility) {
        LogUtils.debug("write address:{} writeData:{} isCompatibility:{}", writeAddr, ByteUtils.byteArray2HexString(writeData), isCompatibility);
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        int[] intParam = {writeAddr};
        int ret;
        // isCompatibility chooses between the compatibility-write and plain write command codes.
        // Both send writeData whole, with the address in intParam and no length check here.
        if(isCompatibility) {
            ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_COMPATIBILITY_WRITE, intParam, writeData, writeData.length, outData, outLen);
        } else {
            ret = CardsJni.getInstance().RFCmdIoctl(MIFARE_UL_EV1_WRITE, intParam, writeData, writeData.length, outData, outLen);
        }
        LogUtils.debug("write RFCmdIoctl ret:{} outLen:{}", ret, outLen[0]);
        // Success here is 1, unlike the Ddi-based Ultralight C handler where it is 0. Reply bytes
        // are only logged, and the result is 0 or -1.
        if(ret == 1) {
            byte[] data = new byte[outLen[0]];
            System.arraycopy(outData, 0, data, 0, outLen[0]);
            LogUtils.debug("write data:{}", ByteUtils.byteArray2HexString(data));
            return 0;
        } else {
            return -1;
        }
    }
}
