/*
 * Drives an external PIN pad over a serial link: it loads master and work keys, runs DES/SM4 and
 * MAC calculations with stored keys, collects PIN entry, reads the serial number and captures
 * signatures. Most operations pack a byte array with a short header (slot index, mode flags)
 * followed by payload, and send it through the ExternalComm framer in mPinPadFrame. That framer
 * sits on a CommInterface, which by default maps to Ddi serial calls on the port in mCom using the
 * settings in mComCfg. Key indexes 0..20 become device slots: 8-byte master keys use the index
 * itself, 16-byte ones index+103, and work keys use slots from getWorkIdxByMasterIdx. PIN entry
 * and signing are asynchronous: results arrive in OnFrameListener callbacks that forward to caller
 * listeners, and mIsSignning tells extPinPadCancel which channel to cancel.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.Des;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ElectronicSignComm;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import app.text.StringUtils;

/**
 * Package-private; every public method returns a status code or null on failure instead of
 * throwing for the argument checks it makes.
 */
class ExternalPinPad {

    /**
     * Port number initConCfg places in mCom when no port is supplied.
     */
    private static final int F900_COM = 0;
    private static final int N86_COM = 101;

    /**
     * Only lengths accepted for master and work keys: 8 bytes, or 16 bytes for the double-length
     * slots.
     */
    private static final int DES_LEN = 8;
    private static final int TDES_LEN = 16;
    /**
     * Inclusive bound, so master indexes 0..20 (21 values) pass the checks in every method.
     */
    private static final int MASTER_KEY_MAX_IDX = 20;

    /**
     * Framer every pad command goes through; each constructor builds it over mCommInterface, so it
     * must not be null when any command runs.
     */
    private ExternalComm mPinPadFrame;
    /**
     * Created only by the no-arg constructor; signature and a cancel during signing rely on it.
     */
    private ElectronicSignComm mElectronicSignComm;
    /**
     * True from just before the signing request is sent until its callback fires or the request
     * fails; extPinPadCancel uses it to choose the channel.
     */
    private boolean mIsSignning = false;
    //默认串口配置
    private StrComAttr mComCfg = new StrComAttr();
    /**
     * Port identifier passed to every Ddi serial call of the default adapter.
     */
    private int mCom;

    private static final byte[] gTran_key = {'0', '0', '0', '0', '0', '0', '0', '0'}; // 传暗文主密钥转换key

    /**
     * Default transport that maps the framer's byte-level calls onto Ddi serial calls for mCom;
     * the CommInterface constructor can replace it.
     */
    private CommInterface mCommInterface = new CommInterface() {

        @Override
        public void commClearBuffer() {
            LogUtils.debug("clear buffer");
            Ddi.ddi_com_clear(mCom);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(mCom);
        }

        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            // The result of the open call is returned unchanged to the framer.
            int nRet = Ddi.ddi_com_open(mCom, mComCfg);
            return nRet;
        }

        @Override
        public int commRead(byte[] outBytes, int timeOut) {
            LogUtils.debug("len:{}", timeOut);
            // A Ddi result of -1 means no data and is reported as 0 bytes read; 0 or any other
            // negative result is reported as -1 so the framer treats it as an interface error.
            int len = Ddi.ddi_com_read(mCom, outBytes, timeOut);
            if (len == -1) {//无数据
                return 0;
            } else if (len <= 0) {//接口错误
                return -1;
            }
            return len;
        }

        @Override
        public int commWrite(byte[] buffer, int len) {
            // Write result is passed through unchanged.
            int result = Ddi.ddi_com_write(mCom, buffer, len);
            return result;
        }

    };

    /**
     * Loads an encrypted master key: decrypts the cipher under master key srcMkIdx via
     * calcByMasterKey, then stores the plaintext at desMkIdx through the two-argument
     * writeMasterKey. Returns -2 for a bad index or null cipher, -1 if decryption fails, otherwise
     * the result of the write, which itself rejects a plaintext that is not 8 or 16 bytes long.
     */
    public int writeMasterKey(int desMkIdx, byte[] pucMasterTmpKey, int srcMkIdx, AlgorithmModeEnum enAlg) {
        byte[] masterTmpKey;

        if ((desMkIdx < 0) || (desMkIdx > MASTER_KEY_MAX_IDX) || (srcMkIdx < 0) || (srcMkIdx > MASTER_KEY_MAX_IDX)) {
            LogUtils.error("mk idx err");
            return -2;
        }

        if (pucMasterTmpKey == null) {
            LogUtils.debug("mk cipher null");
            return -2;
        }

        masterTmpKey = calcByMasterKey(srcMkIdx, pucMasterTmpKey, pucMasterTmpKey.length,
                enAlg, CalcModeEnum.DECRYPT);

        if (masterTmpKey == null) {
            return -1;
        }

        return writeMasterKey(desMkIdx, masterTmpKey);
    }

    /**
     * Encrypts or decrypts sLen bytes of src with the master key in slot mKeyIdx+103. SM4 uses an
     * 8-byte header and a 0x15/0xdc frame; every other algorithm uses a 3-byte header and an
     * extended 0x12/0xdd frame whose sub-command is 0x41 to encrypt or 0x42 to decrypt. The reply
     * must carry status 0 in the byte just before the result, else null is returned.
     */
    public byte[] calcByMasterKey(int mKeyIdx, byte[] src, int sLen, AlgorithmModeEnum enAlg, CalcModeEnum enCalc) {
        byte[] sendFrame;
        byte[] outFrame;
        int headLen;
        byte[] paddSrc;
        int nRet;
        // Offset of the result in the reply; the status byte sits at desv-1. Stays 5 for SM4 and
        // for any algorithm other than DES, and becomes 1 for DES.
        int desv = 5;
        // Same slot writeMasterKey uses for a 16-byte master key, e.g. index 2 maps to 105.
        int realMkeyIdx = mKeyIdx + 103;

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (src == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (src.length < sLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        // Sized for the non-SM4 path; the SM4 branch replaces it with an array of exactly header
        // plus padded data.
        sendFrame = new byte[sLen + 16];

        if (AlgorithmModeEnum.SM4 == enAlg) {
            headLen = 8;
            // src is copied into a zero-filled buffer sized by alignedLength, so any bytes after
            // sLen go out as zeros.
            paddSrc = new byte[StringUtils.alignedLength(sLen, 15, 16, 16)];
            sendFrame = new byte[headLen + paddSrc.length];
            System.arraycopy(src, 0, paddSrc, 0, sLen);

            sendFrame[0] = 0x01;
            sendFrame[1] = 0x11;
            sendFrame[2] = 0x10;
            sendFrame[3] = 0x25;
            sendFrame[4] = (byte) ((CalcModeEnum.DECRYPT == enCalc) ? 0x01 : 0x00); // 解密
            sendFrame[5] = (byte) realMkeyIdx;
            sendFrame[6] = 0x01; // ECB模式
            sendFrame[7] = 0x00; // 填充模式
        } else {
            headLen = 3;
            paddSrc = new byte[StringUtils.alignedLength(sLen, 7, 8, 8)];
            System.arraycopy(src, 0, paddSrc, 0, sLen);
            sendFrame[0] = 0x00;
            sendFrame[1] = 0x01;
            sendFrame[2] = (byte) realMkeyIdx;
        }

        // Header then padded data; headLen becomes the total frame length used for the copy sent
        // below.
        System.arraycopy(paddSrc, 0, sendFrame, headLen, paddSrc.length);
        headLen += paddSrc.length;

        if (AlgorithmModeEnum.SM4 == enAlg) {
            // Reply is sLen+5 bytes here; e.g. sLen 16 gives a 21-byte reply, status at byte 4 and
            // result in bytes 5..20.
            outFrame = new byte[sLen + 5];
            nRet = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendFrame, headLen), outFrame, 30);
        } else {
            byte tmpByte;

            // Reply is sLen+1 bytes; with DES the status is byte 0 and the result bytes 1..sLen.
            outFrame = new byte[sLen + 1];
            tmpByte = (byte) ((CalcModeEnum.DECRYPT == enCalc) ? 0x42 : 0x41); // 0x41:加密  0x42:解密
            nRet = mPinPadFrame.sendExtendFrameData((byte) 0x12, (byte) 0xdd, tmpByte,
                    Arrays.copyOf(sendFrame, headLen), 30, outFrame);
        }

        if (AlgorithmModeEnum.DES == enAlg) {
            desv = 1;
        }

        // Both the transport result and the device status byte must be zero.
        if ((nRet != 0) || (outFrame[desv - 1] != 0)) {
            LogUtils.debug("desByWorkKey {}", nRet);
            return null;
        }

        return Arrays.copyOfRange(outFrame, desv, outFrame.length);
    }

    /**
     * Computes an 8-byte MAC with the MAC work key that belongs to master index mKeyIdx. The frame
     * is the work-key slot followed by the data, sent as extended command 0x22; the first reply
     * byte is skipped and bytes 1..8 are returned. Only the transport result is checked, not that
     * first reply byte.
     */
    public byte[] calcMacE99(int mKeyIdx, WorkKeyTypeEnum enWkType, byte[] src, int srcLen) {
        byte ucMacIdx;
        byte[] sendFrame;
        byte[] outBytes;

        LogUtils.debug("External Pinpad calcMacE99 keyIndex:{}", mKeyIdx);
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (src == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (src.length < srcLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        sendFrame = new byte[srcLen + 16];
        // All work-key users pass true, so the slot comes from the double-length table of
        // getWorkIdxByMasterIdx.
        ucMacIdx = (byte) getWorkIdxByMasterIdx(mKeyIdx, enWkType, true);
        outBytes = new byte[9];

        sendFrame[0] = ucMacIdx;
        System.arraycopy(src, 0, sendFrame, 1, srcLen);
        int nRet = mPinPadFrame.sendExtendFrameData((byte) 0x15, (byte) 0xdd, (byte) 0x22,
                Arrays.copyOf(sendFrame, srcLen + 1), 30, outBytes);
        LogUtils.debug("calcMacE99 ret:{} outData:{}", nRet, ByteUtils.byteArray2HexString(outBytes));
        if (nRet != 0) {
            return null;
        }

        return Arrays.copyOfRange(outBytes, 1, 9);
    }

    /**
     * Same framing and reply handling as calcMacE99, but with extended sub-command 0x26.
     */
    public byte[] calcMacE919(int mKeyIdx, WorkKeyTypeEnum enWkType, byte[] src, int srcLen) {
        byte ucMacIdx;
        byte[] sendFrame;
        byte[] outBytes;

        LogUtils.debug("External Pinpad calcMacE919 keyIndex:{}", mKeyIdx);
        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (src == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (src.length < srcLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        sendFrame = new byte[srcLen + 16];
        ucMacIdx = (byte) getWorkIdxByMasterIdx(mKeyIdx, enWkType, true);
        outBytes = new byte[9];// 多一个位localkey指令

        sendFrame[0] = ucMacIdx;
        System.arraycopy(src, 0, sendFrame, 1, srcLen);
        // Frame is one slot byte plus srcLen data bytes; the rest of sendFrame is not sent.
        int nRet = mPinPadFrame.sendExtendFrameData((byte) 0x15, (byte) 0xdd, (byte) 0x26,
                Arrays.copyOf(sendFrame, srcLen + 1), 30, outBytes);
        LogUtils.debug("calcMacE919 ret:{}", nRet);
        if (nRet != 0) {
            return null;
        }

        return Arrays.copyOfRange(outBytes, 1, 9);
    }

    /**
     * Encrypts or decrypts sLen bytes with a DES work key. The first frame byte combines 0x80 for
     * encrypt with 0x01 for KEY_FIRST or 0x02 for KEY_LAST, e.g. ENCRYPT with KEY_LAST gives 0x82
     * and DECRYPT with any other mode gives 0x00. The reply is sLen+1 bytes and the first byte is
     * dropped.
     */
    public byte[] desByWorkKey(int mKeyIdx, WorkKeyTypeEnum enWkType, byte[] src, int sLen, DesKeyModeEnum enDkMode, CalcModeEnum enCalc) {
        byte ucEncDec = 0x00;
        byte ucDetWks = 0x00;
        byte ucDesIdx;
        byte[] sendFrame;
        byte[] outFrame;

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (src == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (src.length < sLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        // The 4-byte header plus data always fits in sLen+16.
        sendFrame = new byte[sLen + 16];
        ucDesIdx = (byte) getWorkIdxByMasterIdx(mKeyIdx, enWkType, true);
        if (CalcModeEnum.ENCRYPT == enCalc) {
            ucEncDec = (byte) 0x80;
        }

        if (DesKeyModeEnum.KEY_FIRST == enDkMode) {
            ucDetWks = 0x01;
        } else if (DesKeyModeEnum.KEY_LAST == enDkMode) {
            ucDetWks = 0x02;
        }
        ucEncDec |= ucDetWks;

        sendFrame[0] = ucEncDec;
        sendFrame[1] = ucDesIdx;
        sendFrame[2] = 0x01; // 附带KCV模式
        sendFrame[3] = 0x00;
        // Data is sent as is; callers must supply a length the device accepts, since nothing is
        // padded here.
        System.arraycopy(src, 0, sendFrame, 4, sLen);

        outFrame = new byte[sLen + 1];
        int nRet = mPinPadFrame.sendExtendFrameData((byte) 0x12, (byte) 0xdd, (byte) 0x21,
                Arrays.copyOf(sendFrame, 4 + sLen), 30, outFrame);

        if (nRet != 0) {
            LogUtils.debug("desByWorkKey {}", nRet);
            return null;
        }

        return Arrays.copyOfRange(outFrame, 1, outFrame.length);
    }

    /**
     * Encrypts or decrypts sLen bytes with an SM4 work key. The header matches the SM4 one in
     * calcByMasterKey except command byte 0x26 and mode byte 0x10, and the data is not padded
     * locally. The reply is sLen+5 bytes and the first five are dropped.
     */
    public byte[] sm4ByWorkKey(int mKeyIdx, WorkKeyTypeEnum enWkType, byte[] src, int sLen, CalcModeEnum enCalc) {
        byte ucCryptFlag;
        byte ucDesIdx;
        byte[] sendFrame;
        byte[] outFrame;
        int nRet;

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }

        if (src == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (src.length < sLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }

        sendFrame = new byte[sLen + 16];
        ucDesIdx = (byte) getWorkIdxByMasterIdx(mKeyIdx, enWkType, true);
        // 1 asks for decryption, 0 for encryption.
        ucCryptFlag = (byte) ((CalcModeEnum.DECRYPT == enCalc) ? 0x01 : 0x00);

        sendFrame[0] = 0x01;
        sendFrame[1] = 0x11;
        sendFrame[2] = 0x10;
        sendFrame[3] = 0x26;
        sendFrame[4] = ucCryptFlag;
        sendFrame[5] = ucDesIdx;
        sendFrame[6] = 0x01; // ECB模式
        sendFrame[7] = 0x10; // 填充模式
        System.arraycopy(src, 0, sendFrame, 8, sLen);

        outFrame = new byte[sLen + 5];

        nRet = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xdc, Arrays.copyOf(sendFrame, 8 + sLen), outFrame, 30);

        LogUtils.debug("sm4ByWorkKey ret {}", nRet);
        if (nRet != 0) {
            return null;
        }

        return Arrays.copyOfRange(outFrame, 5, outFrame.length);
    }

    /**
     * Maps a master index and work-key type to a device slot. With isDoubleKey true the base is
     * 54+4m+1, and each branch adds another 4m, giving MAC 55+8m, PIN 56+8m, data 57+8m and
     * encryption 58+8m; e.g. m=1 gives 63, 64, 65, 66. Unknown types return -2, which callers cast
     * to a byte.
     */
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum keyType, boolean isDoubleKey) {
        int ret;
        int wkBaseIdx;

        if (isDoubleKey) {
            wkBaseIdx = 54;
        } else {
            wkBaseIdx = 160;
        }

        wkBaseIdx += (mKeyIdx * 4);
        wkBaseIdx++;

        if (WorkKeyTypeEnum.PINKEY == keyType) {
            ret = wkBaseIdx + (mKeyIdx * 4) + 1;
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, ret);
        } else if (WorkKeyTypeEnum.MACKEY == keyType) {
            ret = wkBaseIdx + (mKeyIdx * 4);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, ret);
        } else if (WorkKeyTypeEnum.TDKEY == keyType) {
            ret = wkBaseIdx + (mKeyIdx * 4) + 2;
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, ret);
        } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == keyType) {
            ret = wkBaseIdx + (mKeyIdx * 4) + 3;
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, ret);
        } else {
            ret = -2;
            LogUtils.debug("Not support update {}", keyType);
        }

        return ret;
    }

    private void initConCfg() {
        // 38400 baud, 8 data bits, no parity, 1 stop bit.
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);//0--NONE 1--odd 2--even
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);

        mCom = F900_COM;
    }

    /**
     * 更新串口参数+ ExternalComm
     */
    public ExternalPinPad(int portFd, SerialCfgEntity cfgEntity) {
        //串口配置
        if (cfgEntity == null) {
            // With no config the default settings are used, but mCom is still overwritten by
            // portFd below.
            initConCfg();
        } else {
            mComCfg.setBaud(cfgEntity.getBaudRate());

            // Parity is given as a character; any value other than n, o or e falls back to odd.
            switch (cfgEntity.getParity()) {
                case 'n':
                    mComCfg.setParity(0);
                    break;
                case 'o':
                    mComCfg.setParity(1);//0--NONE 1--odd 2--even
                    break;
                case 'e':
                    mComCfg.setParity(2);
                    break;
                default:
                    mComCfg.setParity(1);
                    break;
            }
            mComCfg.setDatabits(cfgEntity.getDataBits());
            mComCfg.setStopbits(cfgEntity.getStopBits());
        }

        // The caller's port always wins over the default port set by initConCfg.
        mCom = portFd;

        //通讯协议配置 默认nexgo协议
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * A caller-supplied transport replaces the Ddi adapter; with null the default adapter is kept,
     * using mCom and mComCfg as they stand (port 0, settings not configured here).
     */
    public ExternalPinPad(CommInterface commInterface) {
        if (commInterface != null) {
            mCommInterface = commInterface;
        }
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    public ExternalPinPad() {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
        // Only this constructor sets up the signing channel, so signature needs an instance built
        // this way.
        mElectronicSignComm = new ElectronicSignComm(mCommInterface);
    }

    /**
     * Writes text on the pad display; line is 1-based and sent 0-based. The frame is 0xa0, line,
     * offset, 0x04, reverse flag, the text and a 0 terminator, sent without waiting for a data
     * reply, then an ack is awaited for up to 100. Returns -2 for line below 1 or null text, -1
     * for a send or ack failure, 0 otherwise.
     */
    public int pinPadDisp(int line, int offset, boolean reverse, byte[] words) {
        byte[] cmd;
        byte[] buffer;
        int retValue;

        // Fixed 128 bytes, so the text may be at most 122 bytes (5 header + text + terminator).
        buffer = new byte[128];

        if ((line < 1) || (words == null)) {
            return -2;
        }

        buffer[0] = (byte) 0xa0;
        buffer[1] = (byte) (line - 1);
        buffer[2] = (byte) offset;
        buffer[3] = 0x04;
        if (reverse) {
            buffer[4] = 0x01;
        } else {
            buffer[4] = 0x00;
        }

        System.arraycopy(words, 0, buffer, 5, words.length);
        buffer[5 + words.length] = 0x00;
        cmd = Arrays.copyOf(buffer, 6 + words.length);

        retValue = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xdb, cmd);
        if (retValue != 0) {
            LogUtils.debug("pinPadDisp err {}", retValue);
            return -1;
        }

        retValue = mPinPadFrame.receiveAckFrame(100);
        if (retValue != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        // The port is cleared and closed after each successful display, so the next command relies
        // on the framer to open it again.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return retValue;
    }

    /**
     * Starts PIN entry encrypted with the PIN work key of master index mKeyIdx and returns the
     * send result at once; the outcome reaches listener later through onFrameListener. Returns -2
     * for an index outside 0..20, lengths outside 4..12 or min above max, a negative timeout or a
     * null listener.
     */
    public int inputPinExt(int mKeyIdx, AlgorithmModeEnum enAlg, int minPinLen, int maxPinLen, byte[] apanb, int keyboardTimeout, OnPinPadInputListener listener) {
        byte[] cmd = new byte[128];
        byte[] randonBytes = new byte[8];
        int nRet;
        int len;
        int realIdx;
        Random random = new Random(System.currentTimeMillis());

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] outputBytes) {
                // In the callback, a transport error is passed on with no data; reply status 0
                // becomes -7003 (no PIN), status 1 yields the 16-byte block when the reply is
                // longer than 16 bytes and the 8-byte block otherwise, and other statuses report 0
                // with null. A zero result with a null reply never reaches the listener.
                if (retCode != 0) {
                    listener.onInputResult(retCode, null);
                    return;
                }

                if (outputBytes != null) {
                    byte result = outputBytes[0];
                    switch (result) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            if (outputBytes.length > 16) {
                                listener.onInputResult(0, Arrays.copyOfRange(outputBytes, 1, 17));
                            } else {
                                listener.onInputResult(0, Arrays.copyOfRange(outputBytes, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if ((minPinLen > maxPinLen) || (minPinLen < 4) || (maxPinLen > 12) ||
                (keyboardTimeout < 0) || (listener == null)) {
            LogUtils.error("param error");
            return -2;
        }

        // random is seeded from the clock; randonBytes is filled here but not put in the frame
        // below.
        for (int i = 0; i < 8; i++) {
            randonBytes[i] = (byte) random.nextInt(0xFF);
        }

        realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realIdx);
        Arrays.fill(cmd, (byte) 0);
        cmd[0] = (byte) realIdx;
        // SM4 frame: slot, mode 4, zeros in bytes 2..9, 8 bytes of apanb at 10, then 0x01, 0x04,
        // 18 (21 bytes). Other algorithms: slot, mode 0, 8 bytes of apanb (10 bytes). apanb must
        // hold at least 8 bytes or the copy throws.
        if (enAlg == AlgorithmModeEnum.SM4) {
            LogUtils.debug("Alg SM4 pin");
            cmd[1] = 4;
            System.arraycopy(apanb, 0, cmd, 10, 8);
            cmd[18] = 0x01;
            cmd[19] = 0x04;
            cmd[20] = 18;
            len = 21;
        } else {
            len = 10;
            cmd[1] = 0;
            System.arraycopy(apanb, 0, cmd, 2, 8);
        }

        // Stale input is discarded first so it cannot be taken as the reply to this command.
        mCommInterface.commClearBuffer();
        nRet = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xe9, Arrays.copyOf(cmd, len), keyboardTimeout, onFrameListener);
        LogUtils.debug("CMD_PIN_MODE {}", nRet);

        return nRet;
    }

    /**
     * Stores a plaintext master key in two steps: a 0xee frame of nine 0xFF bytes, then a 0xfb
     * frame of slot byte plus key. The slot is the index for an 8-byte key and index+103 for a
     * 16-byte key, e.g. index 3 maps to 3 or 106. A failure in the first step is returned without
     * sending the key.
     */
    public int writeMasterKey(int mKeyIdx, byte[] masterKey) {
        byte[] cmd = new byte[128];
        int retCode;
        int realIdx;//明文主密钥
        byte[] tmpKey;

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (masterKey == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        if ((masterKey.length == DES_LEN) || (masterKey.length == TDES_LEN)) {
            //do nothing
        } else {
            LogUtils.debug("mk len err {}", masterKey.length);
            return -2;
        }

        Arrays.fill(cmd, 0, 9, (byte) 0xFF);
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xee, Arrays.copyOf(cmd, 9), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", retCode);
        if (retCode != 0) {
            return retCode;
        }

        realIdx = (masterKey.length == DES_LEN) ? mKeyIdx : (mKeyIdx + 103);
        tmpKey = Arrays.copyOf(masterKey, masterKey.length);
        cmd[0] = (byte) realIdx;
        System.arraycopy(tmpKey, 0, cmd, 1, tmpKey.length);
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xfb, Arrays.copyOf(cmd, tmpKey.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", retCode);
        return retCode;
    }

    /**
     * Same two-step sequence as writeMasterKey, except that the first frame starts with 0x03
     * followed by eight 0xFF bytes.
     */
    public int writeEncMasterKey(int mKeyIdx, byte[] masterKey) {
        byte[] cmd = new byte[128];
        int retCode;
        int realIdx;//明文主密钥
        byte[] data;

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (masterKey == null) {
            LogUtils.debug("mk null");
            return -2;
        }

        if ((masterKey.length == DES_LEN) || (masterKey.length == TDES_LEN)) {

        } else {
            LogUtils.debug("mk len err {}", masterKey.length);
            return -2;
        }

        cmd[0] = (byte) 0x03;
        Arrays.fill(cmd, 1, 9, (byte) 0xFF);
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xee, Arrays.copyOf(cmd, 9), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", retCode);
        if (retCode != 0) {
            return retCode;
        }

        if (masterKey.length == DES_LEN) {
            data = Arrays.copyOf(masterKey, masterKey.length);
            realIdx = mKeyIdx;
        } else {
            data = Arrays.copyOf(masterKey, masterKey.length);
            realIdx = mKeyIdx + 103;
        }

        cmd[0] = (byte) realIdx;
        System.arraycopy(data, 0, cmd, 1, data.length);
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xfb, Arrays.copyOf(cmd, data.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", retCode);
        return retCode;
    }

    /**
     * Loads a work key under master key mKeyIdx in two frames: the first carries the key twice,
     * each copy as master slot, length, key and a check-value field; the second names slot 0x2a
     * and the work-key slot. SM4 requires a 16-byte key and adds a 4-byte prefix to both frames.
     * Returns -2 on bad input, the first failing send result, or the result of the second send.
     */
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum enWkType, byte[] workKey, AlgorithmModeEnum enAlg) {
        byte[] cmd = new byte[128];
        int retCode;
        int realIdx;
        byte realKeyIdx;
        int len;
        int index = 0;

        if ((mKeyIdx > MASTER_KEY_MAX_IDX) || (mKeyIdx < 0)) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (workKey == null) {
            LogUtils.debug("wk null");
            return -2;
        }

        len = workKey.length;
        if ((len != DES_LEN) && (len != TDES_LEN)) {
            LogUtils.debug("wk len err {}", len);
            return -2;
        }

        if (AlgorithmModeEnum.SM4 == enAlg) {
            if (len != TDES_LEN) {
                LogUtils.debug("wk len err {}", len);
                return -2;
            }

            cmd[index++] = 0x01;
            cmd[index++] = 0x11;
            cmd[index++] = 0x10;
            cmd[index++] = 0x20;
        }

        // The slot uses the double-length base for every key length, as the key users do.
        realIdx = getWorkIdxByMasterIdx(mKeyIdx, enWkType, true);
        realKeyIdx = (len == DES_LEN) ? (byte) mKeyIdx : (byte) (mKeyIdx + 103);
        cmd[index++] = realKeyIdx;
        cmd[index++] = (byte) len;
        System.arraycopy(workKey, 0, cmd, index, len);
        index += len;

        // 长度字节后留出校验值空间
        if (AlgorithmModeEnum.SM4 == enAlg) {
            cmd[index] = 0x10;
            index += 17;
        } else {
            cmd[index] = 0x08;
            index += 9;
        }
        cmd[index++] = 0x2a;// 备用密钥索引
        cmd[index++] = (len == DES_LEN) ? (byte) mKeyIdx : (byte) (mKeyIdx + 103);
        cmd[index++] = (byte) len;
        System.arraycopy(workKey, 0, cmd, index, len);
        index += len;

        if (AlgorithmModeEnum.SM4 == enAlg) {
            cmd[index] = 0x10;
            index += 17;
        } else {
            cmd[index] = 0x08;
            index += 9;
        }
        // Worked length for an 8-byte DES key: 1+1+8+9 = 19, then 0x2a, slot, length, key, field
        // (20 more) and 0x2b give 40 bytes; a 16-byte SM4 key gives 76, well inside the 128-byte
        // buffer.
        cmd[index++] = (byte) 0x2b;

        if (AlgorithmModeEnum.SM4 == enAlg) {
            retCode = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xdc, Arrays.copyOf(cmd, index), null, 10);
        } else {
            retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xf9, Arrays.copyOf(cmd, index), null, 10);
        }
        LogUtils.debug("DECRYPT_WK {}", retCode);
        if (retCode != 0) {
            return retCode;
        }

        // The buffer is reused, so its contents and index are reset before building the second
        // frame.
        Arrays.fill(cmd, (byte) 0);
        index = 0;

        if (AlgorithmModeEnum.SM4 == enAlg) {
            cmd[index++] = 0x01;
            cmd[index++] = 0x11;
            cmd[index++] = 0x10;
            cmd[index++] = 0x21;
        }

        cmd[index++] = 0x2a;
        cmd[index++] = (byte) realIdx;
        cmd[index++] = 0x2a;
        cmd[index++] = (byte) realIdx;

        if (AlgorithmModeEnum.SM4 == enAlg) {
            // SM4 uses sectionFrameData with a 1000 timeout; the other path sends 0xf8 with 30.
            retCode = mPinPadFrame.sectionFrameData((byte) 0x15, (byte) 0xdc, Arrays.copyOf(cmd, index), null, 1000);
        } else {
            retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xf8, Arrays.copyOf(cmd, index), null, 30);
        }
        LogUtils.debug("UPDATE_WK {}", retCode);
        return retCode;
    }

    /**
     * Reads the pad serial number: sends the single byte 0x04 and expects the reply to echo 0x04
     * with status 0. Bytes 2..12 (11 bytes) become the string using the platform default charset;
     * any failure returns null.
     */
    public String extPinPadGetSn() {
        byte[] cmd;
        byte[] rxBytes;
        int retCode;

        rxBytes = new byte[64];
        cmd = new byte[16];
        cmd[0] = 0x04;

        retCode = mPinPadFrame.sectionFrameData((byte) 0x12, (byte) 0xdb, Arrays.copyOf(cmd, 1), rxBytes, 1000);
        LogUtils.debug("extPinPadGetSn {}", retCode);

        if ((retCode != 0) || (rxBytes[0] != 0x04) || (rxBytes[1] != 0x0)) {
            return null;
        }

        return new String(Arrays.copyOfRange(rxBytes, 2, 13));
    }

    public int extPinPadGetDeviceInfo() {
        int nRet;

        // No payload and no reply buffer, so only the transport status comes back.
        nRet = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0xaf, null, null, 1);
        LogUtils.debug("CMD_GET_DEVICE_INFO {}", nRet);
        return nRet;
    }

    /**
     * Collects a PIN and returns it in the clear as a byte block built from the device reply. It
     * first sends 8 fresh random bytes as a session key (0x8b), then the entry request with
     * maxPinLen and 0x55; on success the callback DES-decrypts reply bytes 1..8 with that key. On
     * a transport error it cancels the pad before telling the listener.
     */
    public int inputOnlinePinEps(int minPinLen, int maxPinLen, int keyboardTimeout,
                                 byte[] transactionISN, OnPinPadInputListener listener) {
        int retCode;
        byte[] cmd;
        byte[] newPinRandonBytes;
        Random random;

        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minPinLen, maxPinLen);
        if ((maxPinLen > 12) || (keyboardTimeout < 0) || (listener == null)) {
            LogUtils.error("param error");
            return -2;
        }

        cmd = new byte[18];
        newPinRandonBytes = new byte[8];
        random = new SecureRandom();

        //随机加密密钥
        for (int i = 0; i < 8; i++) {
            newPinRandonBytes[i] = (byte) random.nextInt(0xFF);
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] outputBytes) {
                if (retCode != 0) {
                    extPinPadCancel();
                    listener.onInputResult(retCode, null);
                    return;
                }

                byte[] des;
                byte[] message;
                int len;

                if (outputBytes != null) {
                    byte result = outputBytes[0];
                    switch (result) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            des = Arrays.copyOfRange(outputBytes, 1, 9);
                            message = Des.des_decrypt(newPinRandonBytes, des);
                            // First plaintext byte is the PIN length; the rest is rendered as hex
                            // digits.
                            len = message[0];
                            String pindata = ByteUtils.byteArray2HexString(Arrays.copyOfRange(message, 1, message.length));
                            byte[] outbytes;
                            StringBuilder sb = new StringBuilder();
                            sb.append("1234");
                            // The hex string is "1234" plus exactly six PIN digits plus the ISN
                            // text: lengths of 6 or more keep the first six, shorter ones are
                            // left-padded with zeros, e.g. length 4 with digits 1234 gives "1234"
                            // + "00" + "1234" before the ISN.
                            if (len >= 6) {
                                sb.append(pindata.substring(0, 6));
                            } else {
                                StringBuilder pindataSb = new StringBuilder();
                                for (int i = 0; i < (6 - len); i++) {
                                    pindataSb.append("0");
                                }
                                sb.append(pindataSb);
                                sb.append(pindata.substring(0, len));
                            }
                            sb.append(ByteUtils.asciiByteArray2String(transactionISN));


                            outbytes = ByteUtils.hexString2ByteArray(sb.toString());

                            listener.onInputResult(0, outbytes);
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };

        // The session key must reach the pad before the entry request, or the reply could not be
        // decrypted with it.
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8b, newPinRandonBytes, null, 10);
        LogUtils.debug("send data ret:{}", retCode);
        if (retCode != 0) {
            return retCode;
        }

        cmd[0] = (byte) maxPinLen;
        cmd[1] = 0x55;
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xe9, Arrays.copyOf(cmd, 2), keyboardTimeout, onFrameListener);
        LogUtils.debug("inputOfflinePin ret:{}", retCode);
        return retCode;
    }

    /**
     * Offline PIN entry with the same session-key exchange as inputOnlinePinEps. On status 1 the
     * random key and the encrypted block (16 bytes when the reply is longer than 16, else 8) go to
     * both the EmvCore and EmvL2 singletons before the listener receives the block; other outcomes
     * are reported as in inputPinExt.
     */
    public int inputOfflinePin(int minPinLen, int maxPinLen, int keyboardTimeout, OnPinPadInputListener listener) {
        int retCode;
        byte[] newPinRandonBytes;
        Random random;

        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minPinLen, maxPinLen);
        if ((maxPinLen > 12) || (keyboardTimeout < 0) || (listener == null)) {
            LogUtils.error("param error");
            return -2;
        }

        newPinRandonBytes = new byte[8];
        random = new SecureRandom();

        //随机加密密钥
        for (int i = 0; i < 8; i++) {
            newPinRandonBytes[i] = (byte) random.nextInt(0xFF);
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] outputBytes) {
                if (retCode != 0) {
                    extPinPadCancel();
                    listener.onInputResult(retCode, null);
                    return;
                }

                if (outputBytes != null) {
                    byte result = outputBytes[0];
                    switch (result) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            if (outputBytes.length > 16) {
                                EmvCore.getInstance().setEmvOfflineCipher(newPinRandonBytes, Arrays.copyOfRange(outputBytes, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(newPinRandonBytes, Arrays.copyOfRange(outputBytes, 1, 17));
                                listener.onInputResult(0, Arrays.copyOfRange(outputBytes, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(newPinRandonBytes, Arrays.copyOfRange(outputBytes, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(newPinRandonBytes, Arrays.copyOfRange(outputBytes, 1, 9));
                                listener.onInputResult(0, Arrays.copyOfRange(outputBytes, 1, 9));
                            }


                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }

            }
        };

        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8b, newPinRandonBytes, null, 10);
        LogUtils.debug("send data ret:{}", retCode);
        if (retCode != 0) {
            return retCode;
        }

        // Only maxPinLen and 0x55 are sent; minPinLen is used just for logging.
        retCode = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xe9, new byte[]{(byte) maxPinLen, 0x55}, keyboardTimeout, onFrameListener);
        LogUtils.debug("inputOfflinePin ret:{}", retCode);
        return retCode;
    }

    /**
     * Cancels whichever operation is pending: the signing channel while mIsSignning is set,
     * otherwise a 0x13/0x8c cancel frame followed by cancelling the framer's pending wait. The PIN
     * callbacks call it on transport errors.
     */
    public void extPinPadCancel() {

        int ret;

        if (mIsSignning) {
            mElectronicSignComm.cancel();
        } else {
            ret = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0x8c, null, null, 1);

            LogUtils.debug("CMD_CANCEL {}", ret);
            mPinPadFrame.cancel();
        }
    }

    /**
     * Captures a signature in three exchanges on the signing channel: an init (0xd0 with 0x01,
     * reply 0xe0), an asynchronous start (0xa2 with the bytes of timeOut, reply 0xb2) and, inside
     * the callback, a closing 0xa3/0xb3 exchange. Returns the first failing result; the listener
     * is only called when the start succeeds.
     */
    public int signature(String timeOut, int timeoutMs, OnSignatureListener listener) {
        int result;

        byte[] outBuffer = new byte[8];
        LogUtils.debug("Enter signature");

        result = mElectronicSignComm.dealFrameData((byte) 0xd0, new byte[]{0x01}, (byte) 0xe0, outBuffer, 1);
        if (result != 0) {
            LogUtils.error("Init err{}", result);
            return result;
        }

        // Set before the start request so a cancel issued while it runs goes to the signing
        // channel.
        mIsSignning = true;

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] outputBytes) {
                byte[] returnValue;
                mIsSignning = false;
                if (retCode == 0) {
                    // On success the first three reply bytes are stripped and the rest handed to
                    // the listener.
                    returnValue = Arrays.copyOfRange(outputBytes, 3, outputBytes.length);
                } else {
                    returnValue = null;
                }
                listener.onSignatureResult(retCode, returnValue);
                mElectronicSignComm.dealFrameData((byte) 0xa3, null, (byte) 0xb3, null, 1000);
            }
        };

        result = mElectronicSignComm.dealFrameData((byte) 0xa2, timeOut.getBytes(), (byte) 0xb2, onFrameListener, timeoutMs);
        if (result != 0) {
            LogUtils.error("call sign err{}", result);
            // The start failed, so no callback will clear the flag; it is cleared here.
            mIsSignning = false;
        }

        return result;
    }
}
