/*
 * Drives an external number keypad with a small display over a serial link. open starts a
 * background HandlerThread and picks a CommInterface, either the caller's or a default one on port
 * KD01 at 115200 baud, 8 data bits, no parity, 1 stop bit. It wraps that interface in the
 * ExternalComm that every other method uses. The display, icon, backlight, clear-screen and
 * version methods each build a payload that starts 0x01 0x20 0x00, add a sub-command byte and
 * parameters, and send it with frameData. inputNumber posts a polling loop to the background
 * thread, and the volatile isCancelInput flag is shared between that loop and open, close and
 * cancelInput. open must run first, since mHandler and mPinPadFrame are created there.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.OnNumberInputListener;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.util.Arrays;
import java.util.Locale;

class NumberKeyboradImpl implements NumberKeyborad {

    /**
     * Port number given to each Ddi com call in the default interface.
     */
    private static final int KD01 = 1;

    private CommInterface mCommInterface = null;
    private ExternalComm mPinPadFrame = null;
    private Handler mHandler;
    private Context mContext;
    /**
     * Volatile, so a flag set on the caller's thread is seen by the loop running on the
     * HandlerThread.
     */
    private volatile boolean isCancelInput = false;
    HandlerThread mHandlerThread;

    public NumberKeyboradImpl(Context context) {
        LogUtils.error("NumberKeyboradImpl enter");
        this.mContext = context;
    }

    @Override
    public int open(CommInterface commInterface) {
        // On a reopen, the flag makes any loop left from an earlier inputNumber exit, and the old
        // looper ends once its due tasks have run; a new thread and handler replace it.
        if (mHandlerThread != null) {
            isCancelInput = true;
            mHandlerThread.quitSafely();
        }
        // The second argument is a Linux-style thread priority, where a value below the default 0
        // means higher priority.
        mHandlerThread = new HandlerThread("numberThread", -10);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        CommInterface commDefault = new CommInterface() {
            @Override
            public int commOpen() {
                StrComAttr attr = new StrComAttr();
                attr.setBaud(115200);
                attr.setParity(0);
                attr.setDatabits(8);
                attr.setStopbits(1);

                return Ddi.ddi_com_open(KD01, attr);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(KD01);
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(KD01);
            }

            @Override
            public int commWrite(byte[] data, int len) {
                return Ddi.ddi_com_write(KD01, data, len);
            }

            @Override
            public int commRead(byte[] data, int timeout_ms) {
                // Maps the driver result: -1 becomes 0 (nothing read), any other value of 0 or
                // less becomes -1 (error), and a positive count passes through unchanged; for
                // example, a driver result of 0 is reported as -1.
                int ret;
                ret = Ddi.ddi_com_read(KD01, data, timeout_ms);
                if (ret == -1){
                    return 0;
                } else if (ret <= 0){
                    return -1;
                }
                return ret;
            }
        };

        // The previous interface is cleared and closed before being replaced, so a reopen does not
        // leave the old port open.
        if (mCommInterface != null) {
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
        }
        if (commInterface == null) {
            mCommInterface = commDefault;
        } else {
            mCommInterface = commInterface;
        }
        mPinPadFrame = new ExternalComm(mCommInterface);

        // The result of opening the chosen interface is returned, but the ExternalComm has already
        // been built even if opening fails.
        return mCommInterface.commOpen();
    }

    @Override
    public void close() {
        // This stops a running inputNumber loop before its frame wrapper is dropped. quitSafely
        // then lets the looper end once the tasks already due have run.
        isCancelInput = true;
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        // Once these are nulled, the other methods throw NullPointerException until open is called
        // again.
        mCommInterface = null;
        mPinPadFrame = null;
        mHandlerThread.quitSafely();
        mHandlerThread.interrupt();
        mHandlerThread = null;
    }

    @Override
    public int inputNumber(int timeoutSeconds, final OnNumberInputListener listener) {
        // Returns at once after posting; the outcome reaches the caller only through the listener.
        if (listener == null) {
            return -2;
        }
        // Reset before posting, so an earlier cancelInput does not stop the new loop.
        isCancelInput = false;

        mHandler.post(new Runnable() {

            int ret;
            byte[] key = new byte[4];
            // Set when the Runnable is built at post time, not when it starts, so time spent
            // waiting in the queue counts toward the timeout.
            long timeId = System.currentTimeMillis();

            @Override
            public void run() {

                // Cancellation is noticed only between reads, each made with a 300 ms wait
                // argument; a loop stopped this way makes no onInputResult call of its own.
                while (!isCancelInput) {
                    ret = mPinPadFrame.receiveFrameData(key, 300);
                    if (ret > 0) {
                        // These end markers are checked before the key-type switch: key[3] 0x02
                        // reports -6 and 0x01 reports 0, so neither value is ever forwarded as a
                        // key.
                        if (key[3] == (byte) 0x02) {
                            listener.onInputResult(-6);
                            break;
                        }

                        if (key[3] == (byte) 0x01) {
                            listener.onInputResult(0);
                            break;
                        }

                        // Only frames with key[1] 0x21 are forwarded; the buffer is zeroed
                        // afterwards so stale bytes do not carry into the next frame.
                        switch (key[1]) {
                            case 0x21:
                                LogUtils.debug(String.format(Locale.US, "key value = 0x%02X", key[3]));
                                listener.onSendKey(key[3]);
                                Arrays.fill(key, (byte) 0);
                                break;
                            default:
                                break;
                        }
                    } else if (ret == -1) {
                        listener.onInputResult(-1);
                        break;
                    }

                    // A timeoutSeconds of 0 or less disables the deadline; for example, 30 gives
                    // timeId + 30000 ms. The product is an int, so values above 2147483 overflow.
                    if (timeoutSeconds > 0 && System.currentTimeMillis() > (timeId + timeoutSeconds * 1000)) {
                        listener.onInputResult(-3);
                        break;
                    }
                }
            }
        });

        return 0;
    }

    @Override
    public void cancelInput() {
        isCancelInput = true;
    }

    @Override
    public int setLineDisplay(int lineNo, int offset, AlignEnum align, String content) {
        byte[] buf = new byte[128];
        // Content that is null or longer than 16 characters gives -2. The byte count from getBytes
        // can exceed 16 for multibyte characters, and buf has 121 bytes of room after the header.
        if (content == null || content.length() > 16) {
            return -2;
        }

        LogUtils.debug("enter setLineDisplay {}", content);
        // Left or any other alignment is sent as 0, RIGHT as 1 and CENTER as 2.
        int mode = 0;
        if (align == AlignEnum.CENTER) {
            mode = 2;
        } else if (align == AlignEnum.RIGHT) {
            mode = 1;
        }

        buf[0] = 0x01;
        buf[1] = 0x20;
        buf[2] = 0x00;
        buf[3] = 0x02;
        // Line numbers are 1-based for callers and 0-based on the wire.
        buf[4] = (byte) (lineNo - 1);
        buf[5] = (byte) offset;
        buf[6] = (byte) mode;
        byte[] contentBytes = content.getBytes();
        System.arraycopy(contentBytes, 0, buf, 7, contentBytes.length);
        // The payload is 7 header bytes plus the content, so "HELLO" sends 12 bytes. No output
        // buffer is given.
        int ret = mPinPadFrame.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(buf, 7 + contentBytes.length), null, 100);
        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public int setIconDisplay(boolean isOpen, boolean isFlicker, int mask) {
        byte[] buf = new byte[128];

        // Open with flicker is 0xFF, open alone is 0x01, closed with flicker is 0x02, and closed
        // alone is 0x00.
        byte type = 0;
        if (isOpen) {
            if (isFlicker) {
                type = (byte) 0xFF;
            } else {
                type = 0x01;
            }
        } else {
            if (isFlicker) {
                type = 0x02;
            } else {
                type = 0x00;
            }
        }

        buf[0] = 0x01;
        buf[1] = 0x20;
        buf[2] = 0x00;
        buf[3] = 0x07;
        buf[4] = type;
        // Only the low 8 bits of mask are sent.
        buf[5] = (byte) mask;

        int ret = mPinPadFrame.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(buf, 6), null, 100);
        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public int setBackLightAndKeypadTone(byte level, boolean voice) {
        byte[] buf = new byte[128];

        buf[0] = 0x01;
        buf[1] = 0x20;
        buf[2] = 0x00;
        buf[3] = 0x05;
        buf[4] = level;
        buf[5] = (byte) (voice ? 1 : 0);

        int ret = mPinPadFrame.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(buf, 6), null, 100);
        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public void clearScreen(int lineNo) {
        byte[] buf = new byte[128];
        LogUtils.debug("enter clearScreen");

        byte lineN = 0;
        // A lineNo of 0 clears every line and is sent as 0xFF; any other value is converted to
        // 0-based. The frameData result is discarded.
        if (lineNo == 0) {
            lineN = (byte) 0xFF;
        } else {
            lineN = (byte) (lineNo - 1);
        }

        buf[0] = 0x01;
        buf[1] = 0x20;
        buf[2] = 0x00;
        buf[3] = 0x01;
        buf[4] = lineN;

        mPinPadFrame.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(buf, 5), null, 100);
    }

    @Override
    public byte getInputKey(int timeoutSeconds) {
        byte[] key = new byte[4];
        int ret;
        // The timeout is converted to milliseconds for receiveFrameData. A failed read returns 0,
        // which callers cannot tell apart from a key value of 0.
        ret = mPinPadFrame.receiveFrameData(key, timeoutSeconds * 1000);
        if (ret < 0) {
            LogUtils.debug("getInputKey ret = {}", ret);
            return 0;
        }

        LogUtils.debug(ByteUtils.byteArray2HexString(key));
        // The fourth byte of the frame is returned without checking key[1].
        return key[3];
    }

    @Override
    public byte[] getVersion() {
        byte[] buf = new byte[128];
        // On success, the reply's bytes 4 to 7 are returned as the version; any non-zero result
        // gives null.
        byte[] out = new byte[8];

        buf[0] = 0x01;
        buf[1] = 0x20;
        buf[2] = 0x00;
        buf[3] = 0x04;

        int ret = mPinPadFrame.frameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(buf, 4), out, 100);
        LogUtils.debug("getVersion ret = {}", ret);
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(out, 4, 8);
    }

}
