/*
 * Drives a card terminal over a framed command/response protocol. Each operation packs a byte
 * payload and wraps it with initFrameData, which adds a class/command pair and a rising order
 * number. It then sends the frame through an MPosObserver registered on the shared MPosSubject.
 * Blocking calls go through execCmd, which waits on a CountDownLatch for an ACK or response frame
 * and copies the reply stashed in mRespList into the caller's buffer. Card search, scan and PIN
 * entry go through asyncExecCmd, which waits on a background thread and posts the outcome to a
 * listener on the main looper. Commands rely on mCommInterface and mSubject, which
 * open(CommInterface) sets and close clears.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.MPosObserver;
import com.dorvovan.external.comm.MPosSubject;
import com.dorvovan.external.protocol.MPosFrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A shared instance from getInstance is built by the private constructor and has no Context until
 * open(Context) supplies one.
 */
public class MPosDevice implements Device {

    private Context mContext;
    /**
     * Order number stamped into each outgoing frame. It is pre-incremented as a byte, so after 127
     * it wraps to -128 and keeps counting.
     */
    private byte mCounter = 0;
    private static MPosDevice instance = new MPosDevice();
    /**
     * Channel set by open(CommInterface); null here makes isDeviceClosed report closed.
     */
    private CommInterface mCommInterface;
    /**
     * Frame dispatcher on the channel; each command registers its own observer here and receives
     * incoming frames through notifyMessage.
     */
    private MPosSubject mSubject;
    /**
     * Response frames keyed by the binary-string form of the command byte; execCmd's observer
     * stores them and getRespFrame takes and clears them.
     */
    private Map<String, MPosFrameData> mRespList = new HashMap<>();
    /**
     * Set by cancel and cleared when searchCard or startScan starts; searchCard's wrapper reads it
     * to drop a zero-status result.
     */
    private boolean isCancel = false;
    /**
     * USB channel found by DeviceHelper; open(Context) only searches again while this is null.
     */
    private CommInterface mUsbCdc = null;

    /**
     * Default ids for open(Context); setUsbConfig replaces them.
     */
    private int mPid = 0x3101;
    private int mVid = 0x294A;

    /**
     * Returns at once: -2 with no listener, otherwise 0 once the thread is started. The outcome
     * reaches the listener later on the main thread: 0 with the response payload, -1 if sending
     * fails, or -3 on timeout or on an ACK that ends the wait. The caller builds the frame, so its
     * order number is taken on the caller's thread.
     */
    private int asyncExecCmd(MPosFrameData sendMsg, final int timeOut,final OnFrameListener onFrameListener) {
        if (onFrameListener == null) {
            return -2;
        }
        // Bound to the main looper so listener callbacks run on the UI thread, not on the receive
        // thread.
        final Handler mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogUtils.error("msg.what {}",msg.what);
                onFrameListener.onCommResult(msg.what,  (byte[])msg.obj);
            }
        };
        new Thread("mpos receive thread") {
            @Override
            public void run() {
                super.run();
                // Used only for the send-failure and timeout paths; the observer posts its own
                // Message objects.
                Message msg = new Message();
                boolean timeUp = false;

                final CountDownLatch countDownLatch = new CountDownLatch(1);

                MPosObserver mObserver = new MPosObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(MPosFrameData respFrame) {
                        // packageMode 1: ACK frame, 0: response frame
                        if (respFrame.packageMode == 1) {
                            LogUtils.debug("ACK 响应码 = {}", new String(new byte[]{respFrame.cmdClass, respFrame.cmd}));
                            // Same ACK rule as execCmd; an ACK that ends the wait posts -3, as
                            // execCmd returns in that case.
                            if (respFrame.cmdClass != 0x30 || respFrame.cmd != 0x30) {
                                countDownLatch.countDown();
                                Message message = new Message();
                                message.what = -3;
                                message.obj = null;
                                mHandler.sendMessage(message);
                            }
                        } else if (respFrame.packageMode == 0) {
                            // A response frame releases the waiting thread and hands the raw
                            // payload to the listener with code 0.
                            countDownLatch.countDown();
                            Message message = new Message();
                            message.what = 0;
                            message.obj = respFrame.data;
                            mHandler.sendMessage(message);
                        }
                    }
                };

                int ret;
                // Registering before sendData means a reply that arrives right after the write
                // already has a receiver.
                mSubject.registerObserver(mObserver);
                ret = mObserver.sendData(sendMsg);

                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    mSubject.removeObserver(mObserver);

                    msg.what = -1;
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                    return;
                }

                // await returns false if the latch is not released within timeOut ms; an interrupt
                // leaves timeUp false, so it is reported as a timeout.
                try {
                    timeUp = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Removed before reporting on both paths, so frames arriving later no longer reach
                // this call's handler.
                mSubject.removeObserver(mObserver);

                // On success nothing more is posted here, because the observer has already posted
                // the result.
                if (!timeUp) {
                    LogUtils.debug("time out");
                    msg.what = -3;
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                    return;
                }
            }
        }.start();
        return 0;
    }

    /**
     * Used only for the shared instance, which leaves mContext null.
     */
    private MPosDevice() {
    }

    public MPosDevice(Context context) {
        mContext = context;
    }

    /**
     * 靜默查找設備，並打開第一個監測到的設備
     */
    public int open(int vid, int pid) {
        // Clearing the reference first means a failure leaves mUsbCdc null, so a later
        // open(Context) searches again. Returns -1 when no device matches, otherwise the result of
        // open(CommInterface).
        mUsbCdc = null;
        mUsbCdc = DeviceHelper.getUsbCdc(mContext, vid, pid);
        int ret;
        if (mUsbCdc == null) return -1;
        ret = open(mUsbCdc);
        if (ret != 0) mUsbCdc = null;

        return ret;
    }

    /**
     * Uses the stored default ids. If mUsbCdc is already set, it returns 0 without looking it up
     * or reopening it.
     */
    public int open(Context context) {
        mContext = context;
        int ret = 0;
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid,mPid);
            if (mUsbCdc == null) return -1;
            ret = open(mUsbCdc);
            if (ret != 0) mUsbCdc = null;
        }
        return ret;
    }

    /**
     * stx 4, etx 3 and packageMode 0 are fixed for every request. orderNo is pre-incremented, so
     * the first frame carries 1. data may be null, as getDeviceInfo and closeBeep pass.
     */
    private MPosFrameData initFrameData(byte cmdClass, byte cmd, byte[] data) {
        MPosFrameData frameData = new MPosFrameData();
        frameData.stx = 4;
        frameData.etx = 3;
        frameData.cmdClass = cmdClass;
        frameData.cmd = cmd;
        frameData.packageMode = 0;
        frameData.orderNo = ++mCounter;
        frameData.data = data;

        return frameData;
    }

    /**
     * Blocking send-and-wait used by every synchronous command. Returns -1 if sending fails and -3
     * if no response frame is stored by the time the wait ends. Returns 0 if output or the frame's
     * data is null, otherwise the bytes copied, capped at output.length; a 40-byte reply into a
     * 16-byte buffer returns 16 and drops the rest.
     */
    private int execCmd(byte cmdClass, byte cmd, byte[] input, byte[] output, int timeOut) {
        boolean timeUp = false;
        // The map key is the command byte alone, so the cmdClass plays no part in matching a
        // response.
        final String strCmd = ByteUtils.byte2BinaryString(cmd);
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        MPosObserver mObserver = new MPosObserver(mCommInterface) {
            @Override
            public void notifyMessage(MPosFrameData respFrame) {
                // packageMode 1: ACK frame, 0: response frame
                if (respFrame.packageMode == 1) {
                    LogUtils.debug("ACK 响应码 = {}", new String(new byte[]{respFrame.cmdClass, respFrame.cmd}));
                    // Any ACK other than 0x30 0x30 ends the wait early. With no response stored,
                    // getRespFrame then gives null and the call returns -3.
                    if (respFrame.cmdClass != 0x30 || respFrame.cmd != 0x30) {
                        countDownLatch.countDown();
                    }
                    // For the cancel command (class 0x1d, cmd 0x08), any ACK, including 0x30 0x30,
                    // ends the wait without waiting for a response frame.
                    if (cmdClass == 0x1d && cmd == 0x08) {
                        countDownLatch.countDown();
                        return;
                    }
                } else if (respFrame.packageMode == 0) {
                    // Stored before the countdown so the waiting thread finds it as soon as await
                    // returns.
                    setRespFrame(strCmd, respFrame);
                    countDownLatch.countDown();
                }
            }
        };

        mSubject.registerObserver(mObserver);
        int wkRet = mObserver.sendData(initFrameData(cmdClass, cmd, input));
        if (wkRet < 0) {
            LogUtils.debug("sendData err = {}", wkRet);
            mSubject.removeObserver(mObserver);
            return -1;
        }

        try {
            timeUp = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mSubject.removeObserver(mObserver);

        // Taking the frame also clears it, so a later call with the same command byte cannot pick
        // up this reply.
        MPosFrameData ret = getRespFrame(strCmd);
        // Both checks are needed, because a latch released by an ACK gives timeUp true with no
        // stored frame.
        if (!timeUp || ret == null) {
            LogUtils.debug("time out");
            return -3;
        }

        if (output == null || ret.data == null) return 0;
        int copyLen = Math.min(ret.data.length, output.length);
        System.arraycopy(ret.data, 0, output, 0, copyLen);
        return copyLen;
    }

    /**
     * Returns the eagerly built shared instance; it has no Context until open(Context) is called.
     */
    public static MPosDevice getInstance() {
        return instance;
    }


    /**
     * A later response with the same key overwrites an earlier one that has not been taken yet.
     */
    private void setRespFrame(String cmd, MPosFrameData respFrame) {
        mRespList.put(cmd, respFrame);
    }

    /**
     * Clearing is done by mapping the key to null, so the key stays in the map rather than being
     * removed.
     */
    private MPosFrameData getRespFrame(String cmd) {
        MPosFrameData respFrame = mRespList.get(cmd);
        if (respFrame != null) mRespList.put(cmd, null);
        return respFrame;
    }

    /**
     * Returns -2 for null. The channel is closed before opening so a channel left open is reset.
     * On a commOpen failure it returns that code and nulls channel and subject, so isDeviceClosed
     * reports closed. On success it drops pending responses and builds a fresh subject.
     */
    @Override
    public int open(CommInterface comm) {
        int ret;

        if (comm == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }

        mCommInterface = comm;
        mCommInterface.commClose();
        ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            mCommInterface = null;
            mSubject = null;
            return ret;
        }

        mRespList.clear();
        mSubject = new MPosSubject(mCommInterface);

        mSubject.setDelayTimer(5, 10);
        return ret;
    }

    /**
     * Afterwards isDeviceClosed returns true, and open(Context) searches for the USB device again
     * because mUsbCdc is null.
     */
    @Override
    public void close() {
        if (mCommInterface != null) mCommInterface.commClose();
        mUsbCdc = null;
        mCommInterface = null;

        if (mSubject != null) mSubject.removeAllObserver();
        mSubject = null;

        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        // Closed means either the channel or the subject is missing; open sets both and close
        // clears both.
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }
        return false;
    }

    /**
     * Sets isCancel first so a pending searchCard wrapper swallows a zero-status reply. It then
     * sends class 0x1d cmd 0x08 with a 100 ms wait; a failure is only logged.
     */
    public void cancel() {
        int ret;
        byte[] outData = new byte[8];
        isCancel = true;

        ret = execCmd((byte) 0x1d, (byte) 0x08, null, outData, 100);

        if (ret < 0) LogUtils.debug("ret = {}", ret);
    }

    /**
     * Returns asyncExecCmd's code: -2 without a listener, 0 once started. It sends the same
     * class/command pair as searchCard with mode byte 0x08 and timeOut as big-endian bytes 1 and
     * 2. timeOut times 1000 is the local wait in ms, so timeOut 30 sends 0x00 0x1e and waits 30000
     * ms.
     */
    public int startScan(int timeOut, final OnFrameListener frameListener) {
        LogUtils.debug("Enter startScan");

        int ret;
        byte[] cmdData = new byte[7];
        isCancel = false;

        if (frameListener == null) return -2;

        OnFrameListener getFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                // A non-zero code (send error or timeout) or a missing payload is reported as -1.
                if (retCode != 0 || data == null) {
                    frameListener.onCommResult(-1, null);
                    return;
                }

                // First payload byte 0x08 yields the bytes from index 29 on, null if shorter than
                // 29 and empty if exactly 29. 0x10 maps to -3, 0x00 to -6 and any other value to
                // -1.
                switch (data[0]) {
                    case 0x08:
                        if (data.length < 29) {
                            frameListener.onCommResult(0, null);
                            return;
                        }
                        frameListener.onCommResult(0, Arrays.copyOfRange(data, 29, data.length));
                        break;
                    case 0x10:
                        frameListener.onCommResult(-3, null);
                        break;
                    case 0x00:
                        frameListener.onCommResult(-6, null);
                        break;
                    default:
                        frameListener.onCommResult(-1, null);
                        break;
                }
            }
        };

        cmdData[0] = 0x08;
        cmdData[1] = (byte) ((timeOut >> 8) & 0xff);
        cmdData[2] = (byte) (timeOut & 0xff);
        cmdData[4] = (byte) 0xff;

        ret = asyncExecCmd(initFrameData((byte) 0xd1, (byte) 0xd1, cmdData), timeOut * 1000, getFrameListener);

        if (ret < 0) LogUtils.debug("ret = {}", ret);

        return ret;
    }

    /**
     * The payload is the single card-type byte and the reply is discarded. Any execCmd failure
     * becomes -1, otherwise 0.
     */
    public int stopSearchCard(byte cardType) {
        LogUtils.debug("Enter stopSearchCard");

        int ret;
        byte[] outData = new byte[128];

        ret = execCmd((byte) 0xd1, (byte) 0xd2, new byte[]{cardType}, outData, 300);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        return 0;
    }

    /**
     * Request: 0x00, algType, 0x04, keyIndex, 16 spk bytes at offsets 4 to 19 (zero when spk is
     * null), a two-byte length from int2BCDByteArray at 20 to 21, then indata. A non-null spk must
     * hold at least 16 bytes or arraycopy throws. An 8-byte indata gives a 30-byte request.
     */
    public byte[] calcByMasterKey(int keyIndex, int algType, byte[] spk, byte[] indata) {
        LogUtils.debug("Enter calcByMasterKey");
        int ret;
        byte[] outData = new byte[2048];
        byte[] sendData = new byte[2048];

        sendData[0] = 0x00;
        sendData[1] = (byte) algType;
        sendData[2] = 0x04;
        sendData[3] = (byte) keyIndex;
        if (spk != null) {
            System.arraycopy(spk, 0, sendData, 4, 16);
        }
        System.arraycopy(ByteUtils.int2BCDByteArray(indata.length), 0, sendData, 20, 2);
        System.arraycopy(indata, 0, sendData, 22, indata.length);

        ret = execCmd((byte) 0xf1, (byte) 0xd4, Arrays.copyOf(sendData, 22 + indata.length), outData, 5000);

        // The reply needs at least a status byte and a two-byte length, which must be followed by
        // that many data bytes.
        if (ret < 3) {
            LogUtils.debug("ret = {}", ret);
            return null;
        }
        if (outData[0] != 0x00) {
            LogUtils.debug("result = {}", outData[0]);
            return null;
        }

        int dataLen = ByteUtils.bcdByteArray2Int(Arrays.copyOfRange(outData, 1, 3));
        // A declared length beyond the bytes received is rejected; ret 11 allows at most 8 data
        // bytes.
        if (dataLen < 0 || dataLen > ret - 3) {
            LogUtils.debug("dataLen = {}", dataLen);
            return null;
        }
        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, dataLen)));
        return Arrays.copyOfRange(outData, 3, dataLen + 3);
    }

    /**
     * Request: keyIndex, macAlg, 0x00, a two-byte length, then indata, which must fit the
     * 10240-byte buffer (at most 10235 bytes). After a zero status byte, it always returns 8 bytes
     * from buffer offsets 2 to 9.
     */
    public byte[] calcMac(int keyIndex, byte macAlg, byte[] indata) {
        LogUtils.debug("Enter calcMac");
        int ret;
        byte[] outData = new byte[512];
        byte[] sendData = new byte[10240];

        sendData[0] = (byte) keyIndex;
        sendData[1] = macAlg;
        sendData[2] = 0x00;
        System.arraycopy(ByteUtils.int2BCDByteArray(indata.length), 0, sendData, 3, 2);
        System.arraycopy(indata, 0, sendData, 5, indata.length);

        ret = execCmd((byte) 0xf1, (byte) 0xd5, Arrays.copyOf(sendData, 5 + indata.length), outData, 50000);

        if (ret < 3) {
            LogUtils.debug("ret = {}", ret);
            return null;
        }
        if (outData[0] != 0x00) {
            LogUtils.debug("result = {}", outData[0]);
            return null;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return Arrays.copyOfRange(outData, 2, 10);
    }

    /**
     * Keys must be 8 or 16 bytes, else -2. Request: keyIndex, algType, a two-byte length, then the
     * key. The reply is only logged, so any successful execCmd gives 0.
     */
    public int writeMasterKey(int keyIndex, int algType, byte[] key) {
        LogUtils.debug("Enter writeMasterKey");
        int ret;
        byte[] outData = new byte[16];
        byte[] sendData = new byte[32];

        if (key.length != 8 && key.length != 16) return -2;

        sendData[0] = (byte) keyIndex;
        LogUtils.error("algType = {}", algType);
        sendData[1] = (byte) algType;
        System.arraycopy(ByteUtils.int2BCDByteArray(key.length), 0, sendData, 2, 2);
        System.arraycopy(key, 0, sendData, 4, key.length);

        ret = execCmd((byte) 0xf1, (byte) 0xd6, Arrays.copyOf(sendData, 4 + key.length), outData, 1000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Keys must be 8 or 16 bytes, else -2. Uses cmd 0xda with layout keyIndex, 0, algType, 0, a
     * length byte (22 for a 16-byte key, 0x08 for an 8-byte key), then the key. Returns -1 on
     * execCmd failure, otherwise 0.
     */
    public int writeEncMasterKey(int keyIndex, int algType, int fromKeyIndex, byte[] key) {
        LogUtils.debug("Enter writeMasterKey");
        int ret;
        byte[] outData = new byte[16];
        byte[] sendData = new byte[32];

        if (key.length != 8 && key.length != 16) return -2;

        sendData[0] = (byte) keyIndex;
        sendData[1] = 0;
        sendData[2] = (byte) algType;
        sendData[3] = 0;
        sendData[4] = (byte) (key.length != 8 ? 22 : 0x08);
        System.arraycopy(key, 0, sendData, 5, key.length);

        ret = execCmd((byte) 0xf1, (byte) 0xda, Arrays.copyOf(sendData, 5 + key.length), outData, 1000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Request: keyIndex, 0x01, keyType, algType, a one-byte key length, the key, then a one-byte
     * MAC length and the MAC, or a single 0x00 when macData is null. A 16-byte key with a 4-byte
     * MAC gives 4+1+16+1+4 = 26 bytes; everything must fit in 64 bytes.
     */
    public int writeWorkKey(int keyIndex, int algType, int keyType, byte[] keyData, byte[] macData) {
        LogUtils.debug("Enter writeWorkKey");
        int ret, i;
        byte[] outData = new byte[16];
        byte[] sendData = new byte[64];

        if (keyData.length != 8 && keyData.length != 16) return -2;

        i = 0;
        sendData[i++] = (byte) keyIndex;
        sendData[i++] = 0x01;
        sendData[i++] = (byte) keyType;

        LogUtils.debug("algType = {}", algType);
        // An 8-byte key always goes out with algType 1, whatever the caller passed.
        if (keyData.length == 8) {
            algType = 1;
        }

        sendData[i++] = (byte) algType;
        // Only the second byte of int2BCDByteArray's result is used as the one-byte length.
        System.arraycopy(ByteUtils.int2BCDByteArray(keyData.length), 1, sendData, i, 1);
        i += 1;
        System.arraycopy(keyData, 0, sendData, i, keyData.length);
        i += keyData.length;
        if (macData == null) {
            sendData[i++] = 0x00;
        } else {
            System.arraycopy(ByteUtils.int2BCDByteArray(macData.length), 1, sendData, i, 1);
            i += 1;
            System.arraycopy(macData, 0, sendData, i, macData.length);
            i += macData.length;
        }

        ret = execCmd((byte) 0xf1, (byte) 0xd7, Arrays.copyOf(sendData, i), outData, 5000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Returns null only if execCmd fails. Otherwise it decodes 11 bytes from buffer offsets 2 to
     * 12 with the platform default charset, whatever the reply length.
     */
    public String getDeviceInfo() {
        LogUtils.debug("Enter getDeviceInfo");
        int ret;
        byte[] outData = new byte[256];

        ret = execCmd((byte) 0xf1, (byte) 0xd1, null, outData, 500);
        if (ret < 0) return null;

        String deviceInfo;
        deviceInfo = new String(Arrays.copyOfRange(outData, 2, 13));
        LogUtils.debug("sn = {}", deviceInfo);

        return deviceInfo;
    }

    /**
     * Same layout and reply parsing as calcByMasterKey, except byte 0 is 0x00 to encrypt or 0x01
     * to decrypt, and byte 2 is the caller's keyType instead of 0x04.
     */
    public byte[] calcByWorkKey(int keyIndex, int algType, int keyType, byte[] spk, byte[] indata, boolean isEncrypt) {
        LogUtils.debug("Enter calcByWorkKey");
        int ret;
        byte[] outData = new byte[2048];
        byte[] sendData = new byte[2048];

        sendData[0] = (byte) (isEncrypt ? 0x00 : 0x01);
        sendData[1] = (byte) algType;
        sendData[2] = (byte) keyType;
        sendData[3] = (byte) keyIndex;
        if (spk != null) {
            System.arraycopy(spk, 0, sendData, 4, 16);
        }
        System.arraycopy(ByteUtils.int2BCDByteArray(indata.length), 0, sendData, 20, 2);
        System.arraycopy(indata, 0, sendData, 22, indata.length);

        ret = execCmd((byte) 0xf1, (byte) 0xd4, Arrays.copyOf(sendData, 22 + indata.length), outData, 5000);

        if (ret < 3) {
            LogUtils.debug("ret = {}", ret);
            return null;
        }
        if (outData[0] != 0x00) {
            LogUtils.debug("result = {}", outData[0]);
            return null;
        }

        int dataLen = ByteUtils.bcdByteArray2Int(Arrays.copyOfRange(outData, 1, 3));
        if (dataLen < 0 || dataLen > ret - 3) {
            LogUtils.debug("dataLen = {}", dataLen);
            return null;
        }
        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, dataLen)));
        return Arrays.copyOfRange(outData, 3, dataLen + 3);
    }

    public int searchCard(boolean isMag, boolean isIC, boolean isRF, int timeout, final OnFrameListener frameListener) {
        LogUtils.debug("Enter searchCard");

        int ret;
        byte[] cmdData = new byte[7];
        isCancel = false;

        if (frameListener == null) return -2;

        OnFrameListener getFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                // Because of the && order, data[0] is read only when retCode is 0. Any result
                // other than a cancelled zero-status reply passes through unchanged.
                if (isCancel && retCode == 0 && data[0] == 0) return;
                frameListener.onCommResult(retCode, data);
            }
        };

        Map<Integer, String> text = new HashMap<Integer, String>();
        text.put(3, "请使用您的银行卡");
        lcdDisplay(text, timeout);


        cmdData[0] = (byte) (isMag ? 1 : 0);
        cmdData[0] |= (byte) (isIC ? 2 : 0);
        cmdData[0] |= (byte) (isRF ? 4 : 0);
        cmdData[1] = (byte) ((timeout >> 8) & 0xff);
        cmdData[2] = (byte) (timeout & 0xff);
        cmdData[4] = (byte) 0xff;

        ret = asyncExecCmd(initFrameData((byte) 0xd1, (byte) 0xd1, cmdData), timeout * 1000, getFrameListener);

        if (ret < 0) LogUtils.debug("ret = {}", ret);

        return ret;
    }

    /**
     * Slot must be 0 to 5 and all arrays non-null, else -2. Request: slot, a two-byte length, the
     * APDU. The reply has a status byte, two bytes that are skipped, and the response APDU from
     * offset 3 up to ret; a ret of 10 gives a 7-byte response.
     */
    public int transmitApdu(int slot, byte[] sendApdu, byte[] recvApdu, int[] recvApduLen, int timeOut) {
        LogUtils.debug("Enter transmitApdu");
        int ret;
        byte[] outData = new byte[512];

        if (slot < 0 || slot > 5) return -2;
        if (sendApdu == null || recvApdu == null || recvApduLen == null) {
            return -2;
        }

        byte[] sendData = new byte[3 + sendApdu.length];

        sendData[0] = (byte) slot;
        System.arraycopy(ByteUtils.int2BCDByteArray(sendApdu.length), 0, sendData, 1, 2);
        System.arraycopy(sendApdu, 0, sendData, 3, sendApdu.length);

        ret = execCmd((byte) 0xe1, (byte) 0x05, sendData, outData, timeOut);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        if (outData[0] != 0x00) {
            LogUtils.debug("status = {}", outData[0]);
            return -1;
        }

        if (ret < 3) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        byte[] retData = Arrays.copyOfRange(outData, 3, ret);

        // recvApdu receives at most its own length, but recvApduLen reports the full response
        // length, which can be larger.
        System.arraycopy(retData, 0, recvApdu, 0, retData.length > recvApdu.length ? recvApdu.length : retData.length);
        LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(retData));
        recvApduLen[0] = retData.length;

        return 0;
    }

    /**
     * Slot must be 0 to 4, else -2. Sends six bytes with the slot first and 0x01 last. The reply,
     * status byte included, is copied into atr only when ret is below atr.length. Returns 0 when
     * the first reply byte is 0, otherwise -1.
     */
    public int powerOn(int cardSlot, byte[] atr) {
        LogUtils.error("Enter powerOn");
        int ret;
        byte[] outData = new byte[256];
        byte[] sendData = new byte[6];

        if (cardSlot < 0 || cardSlot > 4) return -2;

        sendData[0] = (byte) cardSlot;
        sendData[5] = (byte) (0x01);

        ret = execCmd((byte) 0xe1, (byte) 0x03, sendData, outData, 5000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        if (atr != null && ret < atr.length) {
            System.arraycopy(Arrays.copyOf(outData, ret), 0, atr, 0, ret);
        }
        LogUtils.debug("card = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));

        return (outData[0] == 0) ? 0 : -1;
    }

    /**
     * Returns execCmd's result directly: a byte count or 0 on success and a negative code on
     * failure, unlike the other synchronous methods.
     */
    public int powerOff(int cardSlot) {
        LogUtils.debug("Enter powerOff");
        int ret;
        byte[] outData = new byte[16];

        if (cardSlot < 0 || cardSlot > 4) {
            return -2;
        }

        ret = execCmd((byte) 0xe1, (byte) 0x04, new byte[]{(byte) cardSlot}, outData, 1000);

        if (ret != 0) LogUtils.debug("ret = {}", ret);

        return ret;

    }

    /**
     * Flags go out in the order isOn1, isOn4, isOn3, isOn2. Returns -1 on execCmd failure,
     * otherwise 0.
     */
    public int led(boolean isOn1, boolean isOn2, boolean isOn3, boolean isOn4) {
        int ret;
        byte[] outData = new byte[128];
        byte[] sendData = new byte[4];

        sendData[0] = (byte) (isOn1 ? 0x01 : 0x00);
        sendData[1] = (byte) (isOn4 ? 0x01 : 0x00);
        sendData[2] = (byte) (isOn3 ? 0x01 : 0x00);
        sendData[3] = (byte) (isOn2 ? 0x01 : 0x00);

        ret = execCmd((byte) 0x1d, (byte) 0x02, sendData, outData, 1000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Each short is sent big-endian in two bytes, so mSec 500 becomes 0x01 0xf4. Returns -1 on
     * execCmd failure, otherwise 0.
     */
    public int beep(short mSec, short delay, short freq, short num) {
        int ret;
        byte[] outData = new byte[128];
        byte[] sendData = new byte[8];

        sendData[0] = (byte) ((mSec >> 8) & 0xff);
        sendData[1] = (byte) (mSec & 0xff);
        sendData[2] = (byte) ((delay >> 8) & 0xff);
        sendData[3] = (byte) (delay & 0xff);
        sendData[4] = (byte) ((freq >> 8) & 0xff);
        sendData[5] = (byte) (freq & 0xff);
        sendData[6] = (byte) ((num >> 8) & 0xff);
        sendData[7] = (byte) (num & 0xff);

        ret = execCmd((byte) 0x1d, (byte) 0x01, sendData, outData, 1000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Sends class 0x1d cmd 0x11 with no payload.
     */
    public int closeBeep() {
        int ret;
        byte[] outData = new byte[128];

        ret = execCmd((byte) 0x1d, (byte) 0x11, null, outData, 1000);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Returns -2 for a null cardNo or listener, otherwise asyncExecCmd's code. Request: timeout
     * high and low, 0x03, keyIndex, 0x01, the card number at offsets 5 to 24, then bypassable at
     * 25. cardNo.length() bytes are copied from getBytes(), so the number must encode to that many
     * bytes and at most 20.
     */
    public int inputPin(int keyIndex, int bypassable, final String cardNo, int timeout, final OnFrameListener frameListener) {
        LogUtils.debug("Enter inputPin");
        int ret;
        byte[] cmdData = new byte[26];

        if (cardNo == null || frameListener == null) {
            return -2;
        }

        OnFrameListener getFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                if (retCode != 0) {
                    LogUtils.debug("retCode = {}", retCode);
                    frameListener.onCommResult(retCode, null);
                    return;
                }

                byte[] pin = null;
                int result = 0;

                // First byte 0xff gives result 0 with no PIN, and 0x00 gives 0 with the data from
                // offset 3. 0x01 maps to -6, 0x02 to -3, 0x04 to -2 and any other value to -1.
                switch (data[0]) {
                    case (byte) 0xff:
                        break;
                    case (byte) 0x00:
                        pin = Arrays.copyOfRange(data, 3, data.length);
                        break;
                    case 0x01: {
                        result = -6;
                    }
                    break;
                    case 0x02: {
                        result = -3;
                    }
                    break;
                    case 0x04: {
                        result = -2;
                    }
                    break;
                    default:
                        result = -1;
                        break;
                }

                frameListener.onCommResult(result, pin);
            }
        };


        // For a non-negative timeout this is big-endian; 60 gives 0x00 0x3c.
        cmdData[0] = (byte) (timeout / 256);
        cmdData[1] = (byte) (timeout % 256);
        cmdData[2] = 0x03;
        cmdData[3] = (byte) keyIndex;
        cmdData[4] = 0x01;
        System.arraycopy(cardNo.getBytes(), 0, cmdData, 5, cardNo.length());
        cmdData[25] = (byte) bypassable;

        ret = asyncExecCmd(initFrameData((byte) 0xb1, (byte) 0xd2, cmdData), timeout * 1000, getFrameListener);

        if (ret < 0) LogUtils.debug("ret = {}", ret);

        return ret;
    }

    /**
     * Request: entry count, the timeout as a single byte, then per entry a line number, 0x31, a
     * one-byte length and the GB2312 text; all of it must fit 256 bytes. Waits only 10 ms. Returns
     * -1 on execCmd failure, otherwise 0.
     */
    public int lcdDisplay(Map<Integer, String> text, int timeout) {
        LogUtils.debug("Enter lcdDisplay");
        int ret;
        int outLength = 0;
        byte[] outData = new byte[128];
        byte[] sendData = new byte[256];

        sendData[outLength] = (byte) text.size();
        outLength += 1;

        sendData[outLength] = (byte) timeout;
        outLength += 1;

        // Entries go out in the map's own iteration order, which HashMap does not tie to line
        // number.
        Iterator<Integer> iter = text.keySet().iterator();
        while (iter.hasNext()) {
            byte[] gbkString;
            int lineNo = iter.next();
            String line = text.get(lineNo);

            sendData[outLength] = (byte) lineNo;
            outLength += 1;

            sendData[outLength] = 0x31;
            outLength += 1;

            try {
                gbkString = line.getBytes("GB2312");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                // An unsupported charset stops adding entries, and the frame built so far is still
                // sent.
                break;
            }

            // Only the second byte of int2BCDByteArray's result is used as the one-byte text
            // length.
            System.arraycopy(ByteUtils.int2BCDByteArray(gbkString.length), 1, sendData, outLength, 1);
            outLength += 1;

            System.arraycopy(gbkString, 0, sendData, outLength, gbkString.length);
            outLength += gbkString.length;
        }

        ret = execCmd((byte) 0xa1, (byte) 0xd8, Arrays.copyOf(sendData, outLength), outData, 10);

        if (ret < 0) {
            LogUtils.debug("ret = {}", ret);
            return -1;
        }

        LogUtils.debug("result = {}", ByteUtils.byteArray2HexString(Arrays.copyOf(outData, ret)));
        return 0;
    }

    /**
     * Takes effect only on a later open(Context) made while mUsbCdc is null.
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }
}
