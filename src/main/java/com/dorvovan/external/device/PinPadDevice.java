/*
 * Drives a PIN pad over a CommInterface by building command frames, sending them through a
 * ZeroOneSubject and waiting for reply frames, with one eagerly created instance shared by all
 * callers. open attaches the link, creates the subject and queries the device info string to set
 * isKd05, which then selects between two request layouts in most key, crypto and PIN methods.
 * Synchronous operations go through the private execCmd that blocks on a latch and hands the reply
 * back via mRespList, while inputPin and inputPinRsa use the threaded execCmd that reports through
 * an OnFrameListener. Most public operations check isDeviceClosed first, so open must succeed
 * before them and close makes them fail early again.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.text.StringUtils;

/**
 * This class represents one separate pinPad device.
 */
public class PinPadDevice implements Device {

    /**
     * SM4 block length.
     */
    private static final int SM4_LEN = 16;
    /**
     * Single DES block length, half the SM4 block: 8 bytes; ecb and calcMac use it when alg is 0.
     */
    private static final int SINGLE_DES_LEN = SM4_LEN / 2;
    private static final int TRIPLE_DES_LEN = SM4_LEN;

    /**
     * Dispatches reply frames to registered observers; created in open and set to null in close,
     * and its nullness is one of the two tests in isDeviceClosed.
     */
    private ZeroOneSubject mSubject;
    /**
     * Link to the device, set by open and cleared by close; while it is null every guarded
     * operation returns its failure value without sending anything.
     */
    private CommInterface mCommInterface;
    /**
     * Last reply frame per command, keyed by the binary string of the command byte; the
     * synchronous execCmd writes it from its observer and reads it back through getRespFrame, so
     * two synchronous commands with the same command byte share one slot.
     */
    private Map<String, FrameData> mRespList = new HashMap<>();
    private Context mContext;

    /**
     * Eager singleton; with the private constructor this is the only instance, so all callers
     * share its connection, reply map and isKd05 flag.
     */
    private static PinPadDevice instance = new PinPadDevice();
    /**
     * Set once per open from the device info string; when true, the Kd05 branches send their
     * requests as command 0xdd with a one-byte opcode first.
     */
    private boolean            isKd05    = false;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private PinPadDevice() {

    }

    /**
     * Computes a MAC on the host from two work-key encryptions: data is zero-padded to whole
     * blocks, all blocks are XOR-folded together, the fold is written as uppercase hex ASCII, the
     * first half of that text is encrypted, XORed with the second half and encrypted again, and
     * the leading hex characters of the last ciphertext are returned. The block length is 8 only
     * when alg is 0, and SM4 is used only when alg is 1, desByWorkKey otherwise. Returns null if
     * data is null or any step fails.
     */
    private byte[] ecb(int keyIndex, int alg, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] r       = null;
        int    len     = alg == 0 ? SINGLE_DES_LEN : SM4_LEN;
        // Rounds up to whole blocks with zeros: 10 bytes with len 8 gives (10 + 7) / 8 * 8 = 16;
        // empty data gives a zero-length buffer, so the fold below leaves xorResult all zero.
        byte[] srcData = new byte[(data.length + len - 1) / len * len];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

        byte[] xorResult = new byte[len];
        // Each block is folded into xorResult with ByteUtils.xor8, starting from an all-zero
        // block; a null from it aborts the whole MAC.
        for (int i = 0; i < srcData.length / len; i++) {
            xorResult = ByteUtils.xor8(xorResult, Arrays.copyOfRange(srcData, i * len, (i + 1) * len));
            if (xorResult == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor result {}", ByteUtils.byteArray2HexString(xorResult));

        // The hex text of the fold is wider than one block, and its first and second len
        // characters are used as the two halves below.
        srcData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(xorResult).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(srcData));

        byte[] result;
        if (alg == 1) {
            // Encryption mode 0 for SM4; for DES the call passes encryptFlag 0 and mode 0, which
            // sets the 0x80 flag bit in desByWorkKey.
            result = sm4ByWorkKey(keyIndex, Arrays.copyOfRange(srcData, 0, len), 0);
        } else {
            result = desByWorkKey(keyIndex, Arrays.copyOfRange(srcData, 0, len), 0, 0);
        }

        if (result != null) {
            LogUtils.debug("first {} byte encrypt {}", len, ByteUtils.byteArray2HexString(result));
            // The second half of the hex text is combined with the first ciphertext before the
            // second encryption.
            xorResult = ByteUtils.xor8(result, Arrays.copyOfRange(srcData, len, len * 2));
            if (xorResult == null) {
                return null;
            }

            LogUtils.debug("xor last {} byte {}", len, ByteUtils.byteArray2HexString(xorResult));
            Arrays.fill(result, (byte) 0); // for security, clear result

            if (alg == 1) {
                result = sm4ByWorkKey(keyIndex, xorResult, 0);
            } else {
                result = desByWorkKey(keyIndex, xorResult, 0, 0);
            }
        }

        if (result != null) {
            LogUtils.debug("last {} byte encrypt {}", len, ByteUtils.byteArray2HexString(result));

            // The final ciphertext is again turned into uppercase hex ASCII and only its first len
            // characters form the MAC.
            srcData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(result).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(srcData));

            r = Arrays.copyOfRange(srcData, 0, len);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(r));

            return r;
        }

        return null;
    }

    /**
     * send command to device and wait response
     *
     * @param receiveType    0x00: an OK frame (0x20) completes the command. Otherwise OK frames are ignored.
     * @param frameId        frame id
     * @param cmd            command byte
     * @param data           command data
     * @param recvData       receive buffer
     * @param timeOut        timeOut value configured
     * @return -3=timeout, -1=fail, >=0 data length received
     */
    private int execCmd(int receiveType, byte frameId, byte cmd, byte[] data, byte[] recvData, int timeOut) {
        // Stays 0 when the reply has no data or recvData is null, so callers that pass a null
        // buffer get exactly 0 on success.
        int                recvLen   = 0;
        // Released by the observer when a completing frame arrives; the calling thread waits on it
        // for at most timeOut ms.
        final CountDownLatch latch     = new CountDownLatch(1);
        boolean isZero    = false;
        final String       strCmd    = ByteUtils.byte2BinaryString(cmd);

        LogUtils.error("timeOut = {}", timeOut);

        // A new observer is created per call and registered only for its duration. Any frame other
        // than an OK frame (0x20) stores itself under this command's key and releases the latch;
        // an OK frame does so only when receiveType is 0, so for other types the method keeps
        // waiting for the real reply.
        ZeroOneObserver zObserver = new ZeroOneObserver(mCommInterface) {

            @Override
            public void notifyMessage(FrameData data) {
                if (data.cmd1 == (byte) 0x20) {
                    if (receiveType == 0) {
                        setRespFrame(strCmd, data);
                        latch.countDown();
                    }
                } else if (data.cmd1 == (byte) 0x2f) {
                    LogUtils.error("response Data error");
                    setRespFrame(strCmd, data);
                    latch.countDown();
                } else if (data.cmd1 == (byte) 0xF4) {
                    setRespFrame(strCmd, data);
                    LogUtils.error("cmd exec ok");
                    latch.countDown();
                } else if (data.cmd1 == (byte) 0xF3) {
                    LogUtils.error("cmd exec error");
                    setRespFrame(strCmd, data);
                    latch.countDown();
                } else {
                    setRespFrame(strCmd, data);
                    latch.countDown();
                }
            }
        };

        // Registered before sending so a reply that arrives immediately is not missed; a send
        // error unregisters it and returns -1 without waiting.
        mSubject.registerObserver(zObserver);
        int ret = zObserver.sendData(initFrameData(frameId, cmd, data));
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(zObserver);
            return -1;
        }

        // await returns false on timeout; an interrupt is logged and also leaves isZero false, so
        // it is reported as -3.
        try {
            isZero = latch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Removed before the reply is read so no later frame can overwrite the slot for this call.
        mSubject.removeObserver(zObserver);

        // getRespFrame also empties the slot, so the next call with the same command byte does not
        // see this frame.
        FrameData frame = getRespFrame(strCmd);
        if (!isZero || frame == null) {
            LogUtils.debug("time out");
            return -3;
        }

        // Error replies 0xF3 and 0x2F give -1; any other stored frame counts as success.
        if (frame.cmd1 == (byte) 0xF3 || frame.cmd1 == (byte) 0x2F) {
            return -1;
        }

        // Copies at most recvData.length bytes; e.g. a 20-byte reply into a 9-byte buffer returns
        // 9 and drops the rest.
        if (frame.data != null && recvData != null) {
            recvLen = Math.min(frame.data.length, recvData.length);
            System.arraycopy(frame.data, 0, recvData, 0, recvLen);
        }

        return recvLen;
    }

    /**
     * Get PinPadDevice singleton.
     *
     * @return PinPadDevice instance
     */
    public static PinPadDevice getInstance() {
        return instance;
    }

    /**
     * Takes the stored reply for key and sets its slot to null, so each stored frame is returned
     * at most once.
     */
    private FrameData getRespFrame(String key) {
        FrameData value = mRespList.get(key);
        if (value != null) {
            mRespList.put(key, null);
        }

        return value;
    }

    /**
     * Fills in the fixed header and end markers around one command; data is stored by reference,
     * not copied.
     */
    private FrameData initFrameData(byte frameId, byte cmd1, byte[] data) {
        FrameData msg = new FrameData();
        msg.header = 0x01;
        msg.end = 0x03;
        msg.cmd1 = cmd1;
        msg.frameId = frameId;
        msg.data = data;

        return msg;
    }

    private void setRespFrame(String key, FrameData value) {
        mRespList.put(key, value);
    }

    /**
     * Calculate data by main key.
     *
     * @param keyIndex  index of main key to use
     * @param data      data to calculate
     * @param algorithm calculating algorithm, 1: SM4
     * @param kcv       KCV flag
     * @return the result on success; null on failure (for KD05 the raw response buffer on failure)
     */
    public byte[] calcByMasterKey(int keyIndex, byte[] data, int algorithm, int kcv) {
        LogUtils.error("Enter calcByMasterKey");

        if (isDeviceClosed()) {
            return null;
        }

        // Stays null on the early returns; the Kd05 branch sets it to either the result or the raw
        // reply.
        byte[] r = null;

        if (data == null) {
            LogUtils.debug("data null");
            return null;
        }

        // Room for the data plus up to 32 bytes of block padding and command header.
        byte[] calcData = new byte[data.length + SM4_LEN * 2];    //Command Data Block
        byte[] CB_DATA;
        byte[] _data;
        int    cmdLen;
        byte[] execRet;
        int    dataLen  = data.length;

        // Kd05 layout: opcode by algorithm, key index, and a two-byte length high byte first, e.g.
        // 300 bytes gives 0x01 0x2C, with the data after a 7-byte header.
        if (isKd05) {
            calcData[0] = (byte) (algorithm == 1 ? 0x96 : 0x92);
            calcData[1] = 0x00;
            calcData[2] = (byte) keyIndex;
            calcData[3] = 0x00;
            calcData[4] = (byte) (dataLen / 256);
            calcData[5] = (byte) (dataLen % 256);
            calcData[6] = 0x00;
            System.arraycopy(data, 0, calcData, 7, dataLen);

            // Reply is one status byte then the result; success needs a non-empty reply and status
            // 0, and any other outcome returns execRet with its status byte instead of null.
            execRet = new byte[dataLen + 1];
            _data = Arrays.copyOf(calcData, dataLen + 7);
            cmdLen = execCmd(1, (byte) 0x12, (byte) 0xdd, _data, execRet, 3000);
            if (cmdLen > 0 && execRet[0] == 0) {
                r = Arrays.copyOfRange(execRet, 1, execRet.length);
            } else {
                LogUtils.error(" result = {}", execRet[0]);
                r = execRet;
            }

            return r;
        }

        // The default layout addresses main keys at keyIndex + 0x67, e.g. index 2 becomes 105;
        // writeMasterKey and writeWorkKey add the same 103 for keys longer than 8 bytes.
        int mainKeyIndex = keyIndex + 0x67;
        int offset;

        //Calculation Data Block, padded to the block length
        if (algorithm == 1) {
            CB_DATA = new byte[StringUtils.alignedLength(dataLen, SM4_LEN - 1, SM4_LEN, 0x10)];
            System.arraycopy(data, 0, CB_DATA, 0, dataLen);

            // SM4 header is 8 bytes with kcv as the fifth byte and the adjusted key index as the
            // sixth, so the data starts at offset 8.
            calcData[0] = 0x1;
            calcData[1] = 0x11;
            calcData[2] = 0x10;
            calcData[3] = 0x25;
            calcData[4] = (byte) kcv;
            calcData[5] = (byte) mainKeyIndex;
            calcData[6] = (byte) 0x1;
            calcData[7] = (byte) (0x0);
            offset = 8;
        } else {
            CB_DATA = new byte[StringUtils.alignedLength(dataLen, 7, 8, 8)];
            System.arraycopy(data, 0, CB_DATA, 0, dataLen);

            // DES header is 4 bytes; its first byte is 0x42 when kcv is 1 and 0x41 otherwise.
            calcData[0] = (byte) (0x0 + (kcv == 1 ? 0x42 : 0x41));
            calcData[1] = (byte) (0x0);
            calcData[2] = (byte) 0x1;
            calcData[3] = (byte) mainKeyIndex;
            offset = 4;
        }

        System.arraycopy(CB_DATA, 0, calcData, offset, CB_DATA.length);
        cmdLen = offset + CB_DATA.length;

        // SM4 requests go out as frame id 0x15 with command 0xdc, the others as 0x12 with 0xdd;
        // the reply buffers leave room for 5 and 1 leading bytes before the result.
        if (1 == algorithm) {
            execRet = new byte[dataLen + 5];
            cmdLen = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(calcData, cmdLen), execRet, 3000);
        } else {
            execRet = new byte[dataLen + 1];
            cmdLen = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(calcData, cmdLen), execRet, 3000);
        }

        // The prefix stripped is 1 only when algorithm is 0 and 5 for any other value. No status
        // byte is checked; for algorithm 0 or 1 the slice has dataLen bytes, with zeros at the end
        // if the device sent fewer.
        int n = algorithm == 0 ? 1 : 5;
        if (cmdLen > 0) {
            LogUtils.debug("desByWorkKey {}", n);
            LogUtils.debug("desByWorkKey {}", ByteUtils.byteArray2HexString(execRet));
            r = Arrays.copyOfRange(execRet, n, execRet.length);

            return r;
        }

        LogUtils.debug("desByWorkKey {}", cmdLen);
        return null;
    }

    /**
     * Calculate message authentication code.
     *
     * @param keyIndex     key index for MAC algorithm to use
     * @param paddedZeroes initial value sent before the data, may be null
     * @param data         before-padding data, can not be null
     * @param alg          general encryption algorithm, 0: DES, 1: SM4
     * @param macAlg       MAC algorithm, 0: ECB, 1 or 2
     * @return null on fail, otherwise MAC
     */
    public byte[] calcMac(int keyIndex, byte[] paddedZeroes, byte[] data, int alg, int macAlg) {
        LogUtils.error("Enter calcMac");

        byte[] r = null;

        if (data == null || isDeviceClosed()) {
            LogUtils.debug("data null");
            return null;
        }

        // Only the Kd05 path computes a MAC; on any other device the method falls through and
        // returns null.
        if (isKd05) {
            if (macAlg != 0 && macAlg != 1 && macAlg != 2) {
                LogUtils.debug("Mac alg not support");
                return null;
            }

            // MAC algorithms 1 and 2 are not available with SM4.
            if ((macAlg == 1 || macAlg == 2) && alg == 1) {
                return null;
            }

            // MAC algorithm 0 is computed on the host by ecb from two work-key encryptions rather
            // than by one device command.
            if (macAlg == 0) {
                return ecb(keyIndex, alg, data);
            }

            // Zero-pads to the block length, e.g. 13 bytes become 16 with either 8-byte DES or
            // 16-byte SM4 blocks.
            int len = alg == 0 ? SINGLE_DES_LEN : SM4_LEN;
            byte[] macData = new byte[(data.length + len - 1) / len * len];
            System.arraycopy(data, 0, macData, 0, data.length);

            byte[] mac    = new byte[SM4_LEN];
            byte[] macBuf = new byte[macData.length + SM4_LEN];
            macBuf[0] = (byte) 0xa6; // algorithm
            macBuf[1] = (byte) keyIndex; // key index
            macBuf[2] = (byte) (macAlg == 1 ? 0x00 : 0x01); // MAC algorithm flag
            macBuf[3] = (byte) (macData.length / 256); // data pad length hi
            macBuf[4] = (byte) (macData.length % 256); // data pad length lo

            // An optional initial value sits between the 6-byte header and the padded data, with
            // its length in byte 5.
            int initMacValLen = paddedZeroes != null ? paddedZeroes.length : 0;
            macBuf[5] = (byte) initMacValLen; // init mac value length
            int offset = 6;
            if (paddedZeroes != null) {
                System.arraycopy(paddedZeroes, 0, macBuf, 6, initMacValLen);
                offset += initMacValLen;
            }

            System.arraycopy(macData, 0, macBuf, offset, macData.length);

            // Timeout in ms is max(length, 3000), so only data over 3000 bytes lengthens the wait.
            int timeout = Math.max(macData.length, 3000);
            int result  = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(macBuf, offset + macData.length), mac, timeout);
            LogUtils.debug(" execCmd = {}", result);
            // mac[0] is the status byte; with result reply bytes the MAC is taken from indices 1
            // up to min(16, result), e.g. a 9-byte reply yields 8 MAC bytes. mac is 16 bytes long,
            // so execCmd never returns more than 16 here.
            if (result > 0 && mac[0] == 0) {
                int macLen = Math.min(16, result);
                r = Arrays.copyOfRange(mac, 1, macLen);
            } else {
                LogUtils.error(" result = {}", mac[0]);
            }

            return r;
        }

        LogUtils.debug("data null");
        return r;
    }

    /**
     * Cancel the running command.
     */
    public void cancel() {
        // Reply buffer only; its contents are not used.
        byte[]  tmp  = new byte[SM4_LEN];
        int     cRet = 0;

        if (isDeviceClosed()) {
            return;
        }

        LogUtils.error("Enter cancel");

        // cancel
        cRet = execCmd(0, (byte) 0x13, (byte) 0x8c, null, tmp, 20);
        LogUtils.debug("cancel ret = {}", cRet);
        // Runs after the cancel exchange whatever its result, so it happens even when the device
        // did not answer within 20 ms.
        mSubject.removeAllObserver();
    }

    /**
     * close PinPad device
     */
    @Override
    public void close() {
        // Closes the link first, then drops mUsbCdc so the next open(Context) looks the USB device
        // up again.
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }

        if (mUsbCdc != null) {
            mUsbCdc = null;
        }

        // Nulling both mCommInterface and mSubject makes isDeviceClosed true, so later calls fail
        // early until open runs again.
        mCommInterface = null;

        if (mSubject != null) {
            mSubject.removeAllObserver();
        }

        mSubject = null;
        // Stored replies from this session are discarded so none is returned after a reopen.
        mRespList.clear();
    }

    /**
     * Encrypt or decrypt data with DES algorithm and DES work key.
     *
     * @param keyIndex    index of work key to use
     * @param data        data to calculate
     * @param encryptFlag operation flag (0, 1 or 2)
     * @param mode        algorithm mode
     * @return null on fail, encrypted/decrypted data if success
     */
    public byte[] desByWorkKey(int keyIndex, byte[] data, int encryptFlag, int mode) {
        LogUtils.error("Enter desByWorkKey");

        byte   desEncryFlag;
        byte   ff           = (byte) 0x0;
        byte[] r            = null;
        byte[] desCalcData  = null; //Calculation Data Block
        int    desCalcLen;
        byte[] execRet      = null;
        int    ret          = 0;

        if (data == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (isDeviceClosed()) {
            return null;
        }

        // mode 0 sets the high bit 0x80 of the flag byte; encryptFlag 1 and 2 set bits 0x1 and 0x2
        // and any other value leaves them clear, e.g. encryptFlag 1 with mode 0 gives 0x81.
        if (mode == 0) {
            ff = (byte) 0x80;
        }

        desEncryFlag = 0x0;
        if (encryptFlag == 1) {
            desEncryFlag |= 0x1;
        } else if (encryptFlag == 2) {
            desEncryFlag |= 0x2;
        }

        // Request is a 5-byte header (0x21, flags, key index, 0x1, 0x0) followed by the data; the
        // array has spare room but only data.length + 5 bytes are sent.
        desCalcData = new byte[data.length + SM4_LEN];
        desCalcData[0] = 0x21;
        desCalcData[1] = (byte) (desEncryFlag | ff);
        desCalcData[2] = (byte) keyIndex;
        desCalcData[3] = 0x1;
        desCalcData[4] = 0x0;
        System.arraycopy(data, 0, desCalcData, 5, data.length);
        desCalcLen = data.length + 5;

        // Reply is one leading byte plus data.length result bytes; the leading byte is dropped
        // without inspection, and a shorter reply leaves zeros at the end of the result.
        execRet = new byte[data.length + 1];
        // Requests over 128 bytes use frame id 0x15 instead of 0x12, and the timeout is
        // max(data.length, 1000) ms, e.g. 2048 bytes waits up to 2048 ms.
        ret = execCmd(1, data.length > 128 ? (byte) 0x15 : (byte) 0x12, (byte) 0xdd,
                      Arrays.copyOf(desCalcData, desCalcLen), execRet,
                      Math.max(data.length, 1000));
        if (ret < 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        }

        r = Arrays.copyOfRange(execRet, 1, execRet.length);

        return r;
    }

    /**
     * Retrieve device information.
     *
     * @return null on failure, device information on success
     */
    public String getDeviceInfo() {
        // At most 48 bytes of reply are kept.
        byte[]  outBuf  = new byte[48];
        int     ret;

        LogUtils.error("Enter getDeviceInfo");
        if (isDeviceClosed()) {
            return null;
        }

        // receiveType 0 lets an OK frame finish the wait; the call waits at most 300 ms.
        ret = execCmd(0, (byte) 0x13, (byte) 0xAf, null, outBuf, 300);
        if (ret < 0) {
            LogUtils.error("execCmd = {}", ret);
            return null;
        } else {
            // Bytes are decoded with the platform default charset; a reply without data gives an
            // empty string rather than null. open compares this string to set isKd05.
            return new String(Arrays.copyOfRange(outBuf, 0, ret));
        }
    }

    /**
     * Retrieve device serial number.
     *
     * @return null on failure, serial number on success.
     */
    public String getDeviceSn() {
        // Only the first byte of calcData is sent, as the subcommand.
        byte[] calcData = new byte[SM4_LEN];
        byte[] outBuf   = new byte[64];
        int ret;

        LogUtils.error("Enter getDeviceSn");
        if (isDeviceClosed()) {
            return null;
        }

        calcData[0] = 0x04; // subCmd for get sn
        ret = execCmd(1, (byte) 0x12, (byte) 0xdb, Arrays.copyOf(calcData, 1), outBuf, 1000);
        LogUtils.debug("getDeviceSn | execCmd = {}", ret);

        // The execCmd result is only logged; success is read from the buffer: the reply must echo
        // 0x04 and carry a zero status, and since outBuf starts zeroed a failed exchange leaves
        // outBuf[0] at 0 and yields null. The serial is the 11 bytes at indices 2 to 12, decoded
        // with the default charset.
        if (outBuf[0] == 0x04 && outBuf[1] == 0) {
            String sn = new String(Arrays.copyOfRange(outBuf, 2, 13));
            LogUtils.debug("SN = {}", sn);
            return sn;
        }

        return null;
    }

    /**
     * Fills outRandom with bytes from the device and returns 0; returns -2 for a null array and -1
     * when closed, when isKd05 is false, or when the request fails or reports a nonzero status.
     */
    public int getRandom(byte[] outRandom) {
        LogUtils.error("Enter getRandom");

        int ret;

        if (outRandom == null) {
            LogUtils.debug("rand null");
            return -2;
        }

        if (isDeviceClosed()) {
            return -1;
        }

        // One extra byte for the leading status.
        byte[] outBuf = new byte[outRandom.length + 1];
        if (isKd05) {
            // Requested count as two bytes, high byte first: 300 gives 0x01 and 0x2C.
            byte fL = (byte) (outRandom.length / 256);
            byte fR = (byte) (outRandom.length % 256);
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, new byte[] {(byte) 0xa7, fL, fR}, outBuf, 3000);
            LogUtils.debug(" execCmd = {}", ret);
            if (ret > 0 && outBuf[0] == 0) {
                // Copies outRandom.length bytes after the status even if the reply was shorter;
                // unfilled positions keep the zeros outBuf started with.
                System.arraycopy(outBuf, 1, outRandom, 0, outRandom.length);
            } else {
                LogUtils.error(" result = {}", outBuf[0]);
                return -1;
            }
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * input pin.
     *
     * @param set                pin pad setting sent with the command
     * @param algType            algorithm type, 1: SM4
     * @param pinKeyNumberLength minimum PIN length, not less than 4
     * @param mPinMode           maximum PIN length, not more than 12
     * @param cardNo             card number, digits before the last one are used
     * @param timeout            timeout in seconds
     * @param frameListener      listener
     * @return error code
     */
    public int inputPin(int set, int algType, int pinKeyNumberLength, int mPinMode, String cardNo, int timeout, OnFrameListener frameListener) {
        // bArr is 8 bytes: two leading zeros then 6 bytes taken from the card number; it stays all
        // zero when cardNo is null or 12 characters or fewer.
        byte[] bArr     = new byte[8];
        int    inputPin = 0;

        if (isDeviceClosed()) {
            return -1;
        }

        byte[] outBuf = new byte[128];
        int    min    = 0;
        int    max    = 0;

        if (cardNo != null && cardNo.length() > 12) {
            LogUtils.error("pan length = {}", cardNo.length());
            // Takes the 12 characters before the last one, e.g. positions 3 to 14 of a 16-digit
            // number; they are converted with hexString2ByteArray and 6 bytes go to bArr[2..7].
            String subCardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
            byte[] cardNoBytes = ByteUtils.hexString2ByteArray(subCardNo);
            System.arraycopy(cardNoBytes, 0, bArr, 2, 6);
        }

        // Wraps the caller's listener. On success with isKd05 false it first calls cancel, a
        // synchronous exchange run on the thread that delivers the result. For isKd05 with SM4 the
        // payload is everything after the first two bytes and data[0] decides 0 or -1; otherwise
        // the payload is everything after data[0] only when data[0] is 0x01, else null with
        // retCode unchanged.
        OnFrameListener newListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.error("retCode = {}", retCode);
                if (!isKd05 && retCode == 0) {
                    cancel();
                }

                byte[] inputData = null;
                if (retCode == 0) {
                    if (isKd05 && algType == 1) {
                        retCode = data[0] == 0 ? 0 : -1;
                        if (data.length > 2) {
                            inputData = Arrays.copyOfRange(data, 2, data.length);
                        }
                    } else if (data[0] == 0x01) {
                        inputData = Arrays.copyOfRange(data, 1, data.length);
                    }
                }

                frameListener.onCommResult(retCode, inputData);
            }
        };

        LogUtils.error("Enter inputPin");

        // Checked after the wrapper is built but before anything is sent: 4 <= min <= max <= 12,
        // timeout not negative and a listener present; any violation returns -2.
        if (pinKeyNumberLength > mPinMode ||
            pinKeyNumberLength < 4 ||
            mPinMode > 12 || timeout < 0 || frameListener == null) {
            LogUtils.error("param error");
            return -2;
        }

        min = pinKeyNumberLength;
        max = mPinMode;

        Arrays.fill(outBuf, (byte) 0);
        // Kd05 SM4 request: opcode 0xa5 with set, min, max and the timeout in seconds as single
        // bytes, then the card number characters behind a length byte at index 9; bArr is not used
        // in this branch.
        if (isKd05 && algType == 1) {
            outBuf[0] = (byte) 0xa5;
            outBuf[1] = (byte) 0x3;
            outBuf[2] = 0x00;
            outBuf[3] = (byte) set;
            outBuf[4] = (byte) min; // min
            outBuf[5] = (byte) max; // max
            outBuf[6] = (byte) timeout;
            outBuf[7] = (byte) 0x1;
            outBuf[8] = (byte) 0x1;

            if (cardNo == null) {
                outBuf[9] = 0;
            } else {
                outBuf[9] = (byte) (cardNo.length());
                System.arraycopy(cardNo.getBytes(), 0, outBuf, 10, cardNo.length());
            }

            // Runs asynchronously: the return value only says whether the receive thread was
            // started (0) or arguments were missing (-2); the PIN result arrives through
            // newListener, and the timeout is converted to milliseconds.
            int ret = execCmd(initFrameData((byte) 0x12, (byte) 0xdd, Arrays.copyOf(outBuf, 10 + (cardNo == null ? 0 : cardNo.length()))), timeout * 1000, newListener);
            LogUtils.debug("inputPin {}", ret);
            return ret;
        }

        // Default layout: set, a mode byte (0x4 for SM4, 0x0 otherwise), the 8-byte bArr, then
        // 0x1, min and max; n is the request length, 21 or 13.
        int n = 0;
        outBuf[0] = (byte) set;
        if (algType == 1) {
            LogUtils.debug("Alg SM4 pin");
            outBuf[1] = 0x4;

            // This branch reads cardNo unconditionally, so it needs a non-null card number of at
            // least 13 characters; bArr goes to offset 10, leaving bytes 2 to 9 zero.
            String subCardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
            byte[] cardNoBytes = ByteUtils.hexString2ByteArray(subCardNo);
            System.arraycopy(cardNoBytes, 0, bArr, 2, 6);
            System.arraycopy(bArr, 0, outBuf, 10, 8);

            outBuf[18] = (byte) (0x1);
            outBuf[19] = (byte) (min);
            outBuf[20] = (byte) (max);
            n = 21;
        } else {
            outBuf[1] = 0x0;
            System.arraycopy(bArr, 0, outBuf, 2, 8);

            outBuf[10] = (byte) (0x1);
            outBuf[11] = (byte) (min);
            outBuf[12] = (byte) (max);
            n = 13;
        }

        // Sent as command 0xE9; the reply frames are classified by the asynchronous execCmd.
        inputPin = execCmd(initFrameData((byte) 0x12, (byte) 0xE9, Arrays.copyOf(outBuf, n)), timeout * 1000, newListener);
        LogUtils.debug("inputPin {}", inputPin);

        return inputPin;
    }

    /**
     * Asynchronous PIN entry with mode byte 0x5: the request carries the public key modulus and
     * the result arrives through frameListener. Returns -1 when closed, -2 on bad arguments,
     * otherwise the start result of the threaded execCmd.
     */
    public int inputPinRsa(byte[] pkModulus, int pinKeyNumberLength, int maxPinLenExchange, int timeout, String cardNo, int timeoutInSecond, OnFrameListener frameListener) {
        byte[] bArr        = new byte[8];
        int    inputPinRsa = 0;

        if (isDeviceClosed()) {
            return -1;
        }

        // Modulus length must fit the two-byte length field, so at most 65535 bytes.
        if (pkModulus == null || pkModulus.length > 0xFFFF) {
            LogUtils.error("pkModule param err");
            return -2;
        }

        byte[] outBuf  = new byte[1024];
        int    min     = 0;
        int    max     = 0;

        if (cardNo != null && cardNo.length() > 12) {
            LogUtils.error("pan length = {}", cardNo.length());
            String subCardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
            byte[] cardNoBytes = ByteUtils.hexString2ByteArray(subCardNo);
            System.arraycopy(cardNoBytes, 0, bArr, 2, 6);
        }

        // Unlike inputPin there is no isKd05-specific parsing: the payload is forwarded only when
        // data[0] is 0x01, and with isKd05 false a success triggers cancel first.
        OnFrameListener newListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.error("retCode = {}", retCode);

                if (!isKd05 && retCode == 0) {
                    cancel();
                }

                byte[] inputData = null;
                if (retCode == 0 && data[0] == 0x01) {
                    inputData = Arrays.copyOfRange(data, 1, data.length);
                }

                frameListener.onCommResult(retCode, inputData);
            }
        };

        LogUtils.error("Enter inputPinRsa");

        // Length limits come from maxPinLenExchange as the minimum and timeout as the maximum,
        // both within 4..12; timeoutInSecond sets the wait and pinKeyNumberLength is sent as a
        // 4-byte value at the end.
        if (maxPinLenExchange > timeout ||
            maxPinLenExchange < 4 ||
            timeout > 12 || timeoutInSecond < 0 || frameListener == null) {
            LogUtils.error("param error");
            return -2;
        }

        min = maxPinLenExchange;
        max = timeout;

        Arrays.fill(outBuf, (byte) 0);
        outBuf[0] = 0x0;
        outBuf[1] = 0x5;    // rsa

        System.arraycopy(bArr, 0, outBuf, 2, 8);
        outBuf[10] = (byte) 0x1;
        outBuf[11] = (byte) (min);
        outBuf[12] = (byte) (max);

        // pk modulus
        System.arraycopy(ByteUtils.intToBytes2(pkModulus.length), 2, outBuf, 13, 2);
        // The modulus follows its length field at offset 15; that field is the last two of the
        // four bytes intToBytes2 returns.
        System.arraycopy(pkModulus, 0, outBuf, 15, pkModulus.length);
        int n;
        // Request length is 15 header bytes, the modulus and 4 trailing bytes, e.g. a 256-byte
        // modulus gives 275.
        n = 15 + pkModulus.length;

        System.arraycopy(ByteUtils.intToBytes2(pinKeyNumberLength), 0, outBuf, n, 4);
        n += 4;

        inputPinRsa = execCmd(initFrameData((byte) 0x15, (byte) 0xE9, Arrays.copyOf(outBuf, n)), timeoutInSecond * 1000, newListener);
        LogUtils.debug("inputPin {}", inputPinRsa);

        return inputPinRsa;
    }

    /**
     * True until open has set both the link and the subject, and again after close clears them.
     */
    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }

        return false;
    }

    /**
     * 显示字符串在PinPad屏幕上。
     *
     * @param line    要显示的行号, 应该大于0
     * @param column  要显示的列号
     * @param reverse 命令中的显示标志
     * @param text    要显示的具体内容
     * @return 0 成功, -1 失败, -2 参数错误
     */
    public int lcdDisplay(int line, int column, boolean reverse, byte[] text) {
        LogUtils.error("Enter lcdDisplay");

        if (isDeviceClosed()) {
            return -1;
        }

        if (line < 1 || text == null) {
            return -2;
        }

        byte[] outBuf = new byte[128];
        byte[] inBuf  = new byte[128];

        int ret;
        outBuf[0] = (byte) (0xa0);
        outBuf[1] = (byte) (line - 1);
        outBuf[2] = (byte) column;
        outBuf[3] = 0x00;

        if (reverse) {
            outBuf[4] = 0x01;
        } else {
            outBuf[4] = 0x0;
        }

        // Text follows the 5-byte header and a zero byte ends it, so the request is text.length +
        // 6 bytes; the 128-byte buffer limits text to 122 bytes.
        System.arraycopy(text, 0, outBuf, 5, text.length);
        outBuf[5 + text.length] = 0x0;

        // Any non-negative result, including a reply with no data, counts as success.
        ret = execCmd(1, (byte) 0x12, (byte) 0xdb, Arrays.copyOf(outBuf, 5 + text.length + 1), inBuf, 1000);
        LogUtils.debug("lcdDisplay {}", ret);
        if (ret < 0) {
            return -1;
        }

        return 0;
    }

    /**
     * Attaches commInterface and prepares the session; returns -2 for null, the commOpen error if
     * opening fails, otherwise 0.
     */
    @Override
    public int open(CommInterface commInterface) {
        int commRet;

        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }

        mCommInterface = commInterface;
        // Closing before opening resets a link that may still be open from an earlier session.
        mCommInterface.commClose();
        commRet = mCommInterface.commOpen();
        if (commRet != 0) {
            LogUtils.debug("commOpen err = {}", commRet);
            return commRet;
        }

        // The subject is created only after a successful commOpen, and getDeviceInfo below needs
        // both fields set, so these steps must stay before the device query.
        mRespList.clear();
        mSubject = new ZeroOneSubject(mCommInterface);

        String deviceName = getDeviceInfo();
        LogUtils.error("device = {}", deviceName);
        // isKd05 is true only when the uppercased info string equals the expected model string; a
        // failed query leaves it false, and the query never changes the return value.
        isKd05 = deviceName == null ? false : "4202SCPU".equals(deviceName.toUpperCase());

        return commRet;
    }

    /**
     * USB link obtained by open(Context); kept so later calls reuse it, and cleared by close or a
     * failed open.
     */
    private CommInterface mUsbCdc = null;
    /**
     * Default USB product and vendor ids used by open(Context) for the lookup.
     */
    private int    mPid    = 0x8A01;
    private int    mVid    = 0x294A;

    /**
     * Stores the ids for the next lookup; they take effect only while mUsbCdc is null, that is
     * before the first successful open(Context) or after close.
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    /**
     * Encrypt or decrypt data with SM4 work key.
     *
     * @param keyIndex index of work key to use
     * @param data     data to calculate
     * @param mode     operation flag
     * @return the result on success; null on failure
     */
    public byte[] sm4ByWorkKey(int keyIndex, byte[] data, int mode) {
        LogUtils.error("Enter sm4ByWorkKey");

        if (data == null) {
            LogUtils.debug("data null");
            return null;
        }

        if (isDeviceClosed()) {
            return null;
        }

        byte[] calcData = new byte[data.length + SM4_LEN];
        byte[] execRet;
        int    ret;

        // Kd05 layout: opcode 0x97 when mode is 1 and 0x96 otherwise, key index and a two-byte
        // length high byte first in a 7-byte header; the reply's first byte is a status that must
        // be 0.
        if (isKd05) {
            calcData[0] = (byte) (mode == 1 ? 0x97 : 0x96);
            calcData[1] = 0x01;
            calcData[2] = (byte) keyIndex;
            calcData[3] = 0x00;
            calcData[4] = (byte) (data.length / 256);
            calcData[5] = (byte) (data.length % 256);
            calcData[6] = 0x00;
            System.arraycopy(data, 0, calcData, 7, data.length);

            execRet = new byte[data.length + 1];
            ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(calcData, 7 + data.length), execRet,
                          Math.max(data.length, 3000));
            LogUtils.debug(" execCmd = {}", ret);
            if (ret > 0 && execRet[0] == 0) {
                return Arrays.copyOfRange(execRet, 1, execRet.length);
            }

            LogUtils.error(" result = {}", execRet[0]);
            return null;
        }

        // Default layout: 8-byte header with mode as 1 or 0 and the key index, sent as frame 0x15
        // with command 0xdc and a timeout of max(data.length, 3000) ms; the first 5 reply bytes
        // are dropped without a status check.
        execRet = new byte[data.length + 5];
        calcData[0] = 0x01;
        calcData[1] = 0x11;
        calcData[2] = 0x10;
        calcData[3] = 0x26;
        calcData[4] = (byte) (mode == 1 ? 1 : 0);
        calcData[5] = (byte) keyIndex;
        calcData[6] = 0x01;
        calcData[7] = 0x10;
        System.arraycopy(data, 0, calcData, 8, data.length);

        ret = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(calcData, 8 + data.length), execRet,
                      Math.max(data.length, 3000));
        LogUtils.debug("sm4ByWorkKey ret {}", ret);
        if (ret < 0) {
            return null;
        }

        return Arrays.copyOfRange(execRet, 5, execRet.length);
    }

    /**
     * Looks up the USB link through DeviceHelper with the stored ids and opens it; returns -1 if
     * none is found and the open error otherwise. When mUsbCdc is already set it returns 0 without
     * reopening, so repeated calls do nothing until close.
     */
    public int open(Context context) {
        int ret = 0;
        mContext = context;
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(context, mVid, mPid);
            if (mUsbCdc == null) {
                ret = -1;
            } else {
                ret = open(mUsbCdc);
                if (ret != 0) {
                    // Forgetting the link lets the next call try the lookup again.
                    mUsbCdc = null;
                }
            }
        }

        return ret;
    }

    /**
     * Sends one frame on a new max-priority thread and returns 0 at once, or -2 for a null frame
     * or listener; outcomes reach onFrameListener off the caller's thread. Codes: -1 for a send
     * failure or error frame (0x2f, 0xE4), -6 for 0x8C or 0xBC, 0 with the frame data for any
     * other non-OK frame, -3 when no completing frame arrives within timeOut ms or the wait is
     * interrupted.
     */
    private int execCmd(final FrameData sendMsg, final int timeOut, final OnFrameListener onFrameListener) {
        if (sendMsg == null || onFrameListener == null) {
            return -2;
        }

        // Captured once so the thread registers and removes its observer on the same subject even
        // if close sets mSubject to null meanwhile.
        final ZeroOneSubject subject = mSubject;
        Thread recvThread = new Thread("receive thread") {
            int ret;

            @Override
            public void run() {
                super.run();

                boolean isZero    = false;
                final CountDownLatch latch     = new CountDownLatch(1);

                ZeroOneObserver zObserver = new ZeroOneObserver(mCommInterface) {

                    @Override
                    public void notifyMessage(FrameData data) {
                        LogUtils.debug(String.format(Locale.US, "notifyMessage cmd = %02X", data.cmd1));
                        // OK frames (0x20) are only logged and do not release the latch, so the
                        // thread keeps waiting for the final result.
                        if (data.cmd1 == (byte) 0x20) {
                            LogUtils.debug("notifyMessage Ok data");
                        } else if (data.cmd1 == (byte) 0x2f || data.cmd1 == (byte) 0xE4) {
                            LogUtils.error("response Data error");
                            onFrameListener.onCommResult(-1, null);
                            latch.countDown();
                        } else if (data.cmd1 == (byte) 0x8C || data.cmd1 == (byte) 0xBC) {
                            LogUtils.error("response cancel");
                            onFrameListener.onCommResult(-6, null);
                            latch.countDown();
                        } else if (data.cmd1 == (byte) 0xE5) { // cmd for CMD_PIN_INPUT_OK
                            LogUtils.error("response CMD_PIN_INPUT_OK");
                            onFrameListener.onCommResult(0, data.data);
                            latch.countDown();
                        } else {
                            onFrameListener.onCommResult(0, data.data);
                            latch.countDown();
                        }
                    }
                };

                subject.registerObserver(zObserver);
                ret = zObserver.sendData(sendMsg);
                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    subject.removeObserver(zObserver);
                    onFrameListener.onCommResult(-1, null);
                    return;
                }

                LogUtils.debug("execCmd | registerObserver ret = {}", ret);

                try {
                    isZero = latch.await(timeOut, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LogUtils.debug("execCmd | removeObserver");
                subject.removeObserver(zObserver);

                // -3 is reported only when the latch was not released; a completing frame has
                // already been reported by the observer.
                if (!isZero) {
                    onFrameListener.onCommResult(-3, null);
                }
            }
        };

        recvThread.setPriority(Thread.MAX_PRIORITY);
        recvThread.start();
        return 0;
    }

    /**
     * Write encrypted master key to specified index.
     *
     * @param masterKeyIndex main key index to update
     * @param keyIndex       main key index for decrypting master key
     * @param algorithm      algorithm, 1: SM4
     * @param encryptedKey   encrypted key block
     * @return 0 on success, error code otherwise
     */
    public int writeEncMasterKey(int masterKeyIndex, int keyIndex, int algorithm, byte[] encryptedKey) {
        int    emkRet = 0;

        LogUtils.error("Enter writeEncMasterKey");

        if (isDeviceClosed()) {
            return -1;
        }

        // Kd05 layout: opcode 0x97 for SM4 and 0x93 otherwise, then the decrypting key index, the
        // target index and the key length as one byte, with the encrypted key after an 8-byte
        // header.
        if (isKd05) {
            byte[] outBuf = new byte[128];
            byte[] inBuf  = new byte[1024];

            outBuf[0] = (byte) (algorithm == 1 ? 0x97 : 0x93);
            outBuf[1] = 0x00;
            outBuf[2] = (byte) keyIndex;
            outBuf[3] = (byte) masterKeyIndex;
            outBuf[4] = 0x00;
            outBuf[5] = 0x00;
            outBuf[6] = (byte) encryptedKey.length;
            outBuf[7] = 0x00;
            System.arraycopy(encryptedKey, 0, outBuf, 8, encryptedKey.length);

            int ret = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(outBuf, 8 + encryptedKey.length), inBuf, 3000);
            // A failed command or a non-zero status byte changes the return value to the command
            // result; otherwise 0 is returned.
            if (ret < 0 || inBuf[0] != 0) {
                LogUtils.error(" result = {}", inBuf[0]);
                emkRet = ret;
            }
        } else {
            // The default layout decrypts on the device with calcByMasterKey using KCV flag 1,
            // then writes the returned block as a clear key with writeMasterKey.
            byte[] keyBlock = calcByMasterKey(keyIndex, encryptedKey, algorithm, 1);
            if (keyBlock == null) {
                return -1;
            }

            emkRet = writeMasterKey(masterKeyIndex, keyBlock, algorithm);
        }

        LogUtils.debug("writeEncMasterKey ret = {}", emkRet);

        return emkRet;
    }

    /**
     * Write clear master key to specified index.
     *
     * @param masterKeyIndex main key index to update
     * @param key            key to write
     * @param algorithm      algorithm, 1: SM4
     * @return 0 on success, error code otherwise
     */
    public int writeMasterKey(int masterKeyIndex, byte[] key, int algorithm) {
        byte[] MK_MODE_CLR_KEYBUF = new byte[128];
        int keyType = 0;
        int execRet = 0;

        LogUtils.error("Enter writeMasterKey");

        if (isDeviceClosed()) {
            return -1;
        }

        if (isKd05) {
            byte[] outBuf = new byte[128];
            byte[] inBuf  = new byte[64];

            // Key type byte: 0x3 for SM4, 0x0 for an 8-byte key, 0x1 for any other length.
            if (algorithm == 1) {
                keyType = 0x3;
            } else {
                if (key.length == 8) {
                    keyType = 0x0;
                } else {
                    keyType = 0x1;
                }
            }

            outBuf[0] = (byte) 0x90;
            outBuf[1] = (byte) keyType;
            outBuf[2] = (byte) masterKeyIndex;
            outBuf[3] = (byte) key.length;
            System.arraycopy(key, 0, outBuf, 4, key.length);
            execRet = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(outBuf, 4 + key.length), inBuf, 3000);
            LogUtils.debug("execCmd {}", execRet);
            // Needs at least one reply byte and a zero status in it.
            if (execRet < 1 || inBuf[0] != 0) {
                return -1;
            }

            return 0;
        }

        // Keys longer than 8 bytes are stored 103 slots higher, e.g. index 2 becomes 105, the same
        // offset calcByMasterKey adds.
        int newIndex;
        if (key.length == 8) {
            newIndex = masterKeyIndex;
        } else {
            newIndex = masterKeyIndex + 103;
        }

        // First step sets the update mode with nine 0xff bytes; receiveType 0 lets an OK frame
        // finish it, and with a null buffer a success returns exactly 0, which the check below
        // relies on.
        Arrays.fill(MK_MODE_CLR_KEYBUF, 0, 9, (byte) 0xff);
        execRet = execCmd(0, (byte) 0x12, (byte) 0xee, Arrays.copyOf(MK_MODE_CLR_KEYBUF, 9), null, 100);
        LogUtils.debug("UPDATE_MK_MODE {}", execRet);
        if (execRet != 0) {
            return execRet;
        }

        // Second step reuses the buffer: index byte then the clear key, sending 1 + key.length
        // bytes.
        MK_MODE_CLR_KEYBUF[0] = (byte) newIndex;
        System.arraycopy(key, 0, MK_MODE_CLR_KEYBUF, 1, key.length);
        execRet = execCmd(0, (byte) 0x12, (byte) 0xfb, Arrays.copyOf(MK_MODE_CLR_KEYBUF, 1 + key.length), null, 500);
        LogUtils.debug("UPDATE_MK {}", execRet);

        return execRet;
    }

    /**
     * Write work key to specified index.
     *
     * @param masterKeyIndex    main key index to use to decrypting work key
     * @param workKeyIndex      work key index to update
     * @param encWorkKeyForData encrypted work key
     * @param algorithm         algorithm, 1: SM4
     * @return 0 on success, error code otherwise
     */
    public int writeWorkKey(int masterKeyIndex, int workKeyIndex, byte[] encWorkKeyForData, int algorithm) {
        byte[] WKBUF         = new byte[128];
        byte[] SRCBUF_PIK;
        byte[] outBuf        = null;
        int    keyType       = 0;
        int    execRet       = 0;

        LogUtils.error("Enter writeWorkKey");
        LogUtils.error("mKeyIdx = {}; wKeyIdx = {}", masterKeyIndex, workKeyIndex);

        if (isDeviceClosed()) {
            return -1;
        }

        if (encWorkKeyForData == null) {
            LogUtils.debug("wk null");
            return -2;
        }

        int workKeyLen;

        workKeyLen = encWorkKeyForData.length;
        // Only 8- or 16-byte keys are accepted in either layout; SM4 in the default layout also
        // requires 16.
        if (workKeyLen != 8 && workKeyLen != 16) {
            LogUtils.debug("wk len err {}", workKeyLen);
            return -2;
        }

        outBuf = new byte[128];
        if (isKd05) {
            byte[] inBuf = new byte[128];

            // Key type byte follows the same rule as in writeMasterKey: 0x3 for SM4, 0x0 for 8
            // bytes, 0x1 otherwise.
            if (algorithm == 1) {
                keyType = 0x3;
            } else {
                if (encWorkKeyForData.length == 8) {
                    keyType = 0x0;
                } else {
                    keyType = 0x1;
                }
            }

            // Kd05 layout: opcode 0x91, key type, master and work indices and the key length, with
            // the key after an 8-byte header; success needs a reply and a zero status byte.
            outBuf[0] = (byte) 0x91;
            outBuf[1] = (byte) keyType;
            outBuf[2] = (byte) masterKeyIndex;
            outBuf[3] = (byte) workKeyIndex;
            outBuf[4] = 0x00;
            outBuf[5] = (byte) encWorkKeyForData.length;
            outBuf[6] = 0x00;
            outBuf[7] = 0x00;
            System.arraycopy(encWorkKeyForData, 0, outBuf, 8, encWorkKeyForData.length);

            execRet = execCmd(1, (byte) 0x12, (byte) 0xdd, Arrays.copyOf(outBuf, 8 + encWorkKeyForData.length), inBuf, 3000);
            if (execRet > 0 && inBuf[0] == 0) {
                return 0;
            } else {
                LogUtils.error(" result = {}", inBuf[0]);
                return -1;
            }
        }

        byte realMainKeyIndex;
        // 16-byte keys use the master slot at masterKeyIndex + 103, as in writeMasterKey.
        if (encWorkKeyForData.length == 8) {
            realMainKeyIndex = (byte) masterKeyIndex;
        } else {
            realMainKeyIndex = (byte) (masterKeyIndex + 103);
        }

        int dataPos;

        SRCBUF_PIK = encWorkKeyForData;
        dataPos = 0;

        // The first request names the master slot and carries the encrypted key; for SM4 it starts
        // with a 4-byte prefix ending in 0x20.
        if (1 == algorithm) {
            if (workKeyLen != 16) {
                LogUtils.debug("wk len err {}", workKeyLen);
                return -2;
            }

            WKBUF[dataPos++] = 0x1;
            WKBUF[dataPos++] = 0x11;
            WKBUF[dataPos++] = 0x10;
            WKBUF[dataPos++] = 0x20;
        }

        WKBUF[dataPos++] = (byte) realMainKeyIndex;
        WKBUF[dataPos++] = (byte) workKeyLen;
        System.arraycopy(SRCBUF_PIK, 0, WKBUF, dataPos, workKeyLen);
        dataPos += workKeyLen;

        // length byte followed by a zero-filled block of that length
        if (1 == algorithm) {
            // The block after each length byte stays zero because WKBUF is freshly allocated; only
            // dataPos advances.
            WKBUF[dataPos++] = (byte) (0x10);
            dataPos += 16;
        } else {
            WKBUF[dataPos++] = (byte) (0x08);
            dataPos += 8;
        }

        // The key entry is repeated after 0x2a and 0x2b closes the request, giving 56 bytes for a
        // 16-byte DES key and 76 for SM4: 4 + 2 + 16 + 1 + 16 + 3 + 16 + 1 + 16 + 1.
        WKBUF[dataPos++] = (byte) (0x2a);
        WKBUF[dataPos++] = (byte) (realMainKeyIndex);
        WKBUF[dataPos++] = (byte) (workKeyLen);
        System.arraycopy(SRCBUF_PIK, 0, WKBUF, dataPos, workKeyLen);
        dataPos += workKeyLen;
        if (1 == algorithm) {
            WKBUF[dataPos++] = (byte) (0x10);
            dataPos += 16;
        } else {
            WKBUF[dataPos++] = (byte) (0x08);
            dataPos += 8;
        }

        WKBUF[dataPos++] = (byte) (0x2b);
        if (1 == algorithm) {
            // SM4 uses frame 0x15 with command 0xdc; DES uses 0x12 with 0xf9 here and 0xf8 for the
            // second request.
            execRet = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(WKBUF, dataPos), outBuf, 1000);
        } else {
            execRet = execCmd(1, (byte) 0x12, (byte) 0xf9, Arrays.copyOf(WKBUF, dataPos), outBuf, 1000);
        }
        LogUtils.debug("DECRYPT_WK {}", execRet);
        if (execRet < 0) {
            return execRet;
        }

        // The buffer is cleared and rebuilt for the second request, which names workKeyIndex twice
        // after 0x2a markers, with an SM4 prefix ending in 0x21; it is 4 bytes for DES and 8 for
        // SM4.
        Arrays.fill(WKBUF, (byte) 0);
        dataPos = 0;
        if (1 == algorithm) {
            WKBUF[dataPos++] = (byte) 0x1;
            WKBUF[dataPos++] = (byte) 0x11;
            WKBUF[dataPos++] = (byte) 0x10;
            WKBUF[dataPos++] = (byte) 0x21;
        }

        WKBUF[dataPos++] = 0x2a;
        WKBUF[dataPos++] = (byte) workKeyIndex;
        WKBUF[dataPos++] = 0x2a;
        WKBUF[dataPos++] = (byte) workKeyIndex;
        if (1 == algorithm) {
            execRet = execCmd(1, (byte) 0x15, (byte) 0xdc, Arrays.copyOf(WKBUF, dataPos), outBuf, 1000);
        } else {
            execRet = execCmd(1, (byte) 0x12, (byte) 0xf8, Arrays.copyOf(WKBUF, dataPos), outBuf, 1000);
        }

        LogUtils.debug("UPDATE_WK {}", execRet);

        if (execRet < 0) {
            return execRet;
        }

        // Replies are only checked for a negative result, so any non-negative result from both
        // requests gives 0.
        return 0;
    }

    /**
     * Write master key to specified index in update mode 3.
     *
     * @param masterKeyIndex main key index to update
     * @param encryptedKey   key block to write
     * @return 0 on success, error code otherwise
     */
    public int writeEncMasterKey(int masterKeyIndex, byte[] encryptedKey) {
        // Same two-step sequence as the default writeMasterKey, but the mode request is 0x03
        // followed by eight 0xff bytes, and the key block is written at masterKeyIndex as given,
        // with no isKd05 branch and no index offset.
        byte[] outBuf = new byte[128];
        int    execRet;

        LogUtils.error("Enter writeEncMasterKey");

        if (isDeviceClosed()) {
            return -1;
        }

        outBuf[0] = 0x03;
        Arrays.fill(outBuf, 1, 9, (byte) 0xff);
        // The mode step must return exactly 0, which receiveType 0 with a null buffer gives on an
        // OK frame.
        execRet = execCmd(0, (byte) 0x12, (byte) 0xee, Arrays.copyOf(outBuf, 9), null, 500);
        LogUtils.debug("UPDATE_MK_MODE {}", execRet);
        if (execRet != 0) {
            return execRet;
        }

        outBuf[0] = (byte) masterKeyIndex;
        System.arraycopy(encryptedKey, 0, outBuf, 1, encryptedKey.length);
        execRet = execCmd(0, (byte) 0x12, (byte) 0xfb, Arrays.copyOf(outBuf, encryptedKey.length + 1), null, 500);
        LogUtils.debug("UPDATE_MK {}", execRet);

        return execRet;
    }
}
