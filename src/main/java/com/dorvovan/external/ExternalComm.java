package com.dorvovan.external;

import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Frame layer of an external device (pin pad, reader, number keyboard) on a serial line: each call
 * sends one ExternalFrameData frame through the CommInterface and reads the answer frame. Returns
 * the number of data bytes answered, or -1 when the device gives no answer.
 */
public class ExternalComm {
    private static final byte SOH = 0x01;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private final CommInterface mComm;
    private volatile boolean mCancelled;

    public ExternalComm(CommInterface comm) {
        mComm = comm;
    }

    public void cancel() {
        mCancelled = true;
    }

    public int sendFrameData(byte frameId, byte cmd, byte[] data) {
        mCancelled = false;
        byte[] frame = frame(frameId, cmd, (byte) 0, data);
        return mComm.commWrite(frame, frame.length) < 0 ? -1 : 0;
    }

    public int sendFrameData(byte frameId, byte cmd, byte[] data, byte[] out, int timeoutSec) {
        return exchange(frameId, cmd, (byte) 0, data, out);
    }

    public int sendExtendFrameData(byte frameId, byte cmd, byte extCmd, byte[] data, int timeoutSec, byte[] out) {
        return exchange(frameId, cmd, extCmd, data, out);
    }

    public int sectionFrameData(byte frameId, byte cmd, byte[] data, byte[] out, int timeoutMs) {
        return exchange(frameId, cmd, (byte) 0, data, out);
    }

    /** Sends the frame and hands the answer (or -1 and no bytes) to the listener. */
    public int sendFrameData(byte frameId, byte cmd, byte[] data, int timeoutSec, OnFrameListener listener) {
        byte[] out = new byte[1024];
        int len = exchange(frameId, cmd, (byte) 0, data, out);
        if (listener != null) {
            listener.onCommResult(len < 0 ? -1 : 0, len < 0 ? null : Arrays.copyOf(out, len));
        }
        return len < 0 ? -1 : 0;
    }

    public int receiveAckFrame(int timeoutMs) {
        byte[] buf = new byte[16];
        return mComm.commRead(buf, buf.length) > 0 ? 0 : -1;
    }

    public int receiveFrameData(byte[] out, int timeoutMs) {
        return read(out);
    }

    private int exchange(byte frameId, byte cmd, byte extCmd, byte[] data, byte[] out) {
        mCancelled = false;
        byte[] frame = frame(frameId, cmd, extCmd, data);
        if (mComm.commWrite(frame, frame.length) < 0) {
            return -1;
        }
        return read(out);
    }

    /** Reads an answer frame and copies its data field; -1 when nothing usable arrives. */
    private int read(byte[] out) {
        byte[] buf = new byte[2048];
        int n = mCancelled ? 0 : mComm.commRead(buf, buf.length);
        // SOH, frame id, command, two length bytes, data, ETX, sum
        if (n < 7) {
            LogUtils.debug("external device gave no answer");
            return -1;
        }
        int len = ((buf[3] & 0xff) << 8) | (buf[4] & 0xff);
        len = Math.min(len, n - 7);
        if (out != null) {
            System.arraycopy(buf, 5, out, 0, Math.min(len, out.length));
        }
        return len;
    }

    private static byte[] frame(byte frameId, byte cmd, byte extCmd, byte[] data) {
        ExternalFrameData f = new ExternalFrameData();
        f.setSoh(SOH);
        f.setFrameId(frameId);
        f.setCmd(cmd);
        f.setExtCmd(extCmd);
        f.setData(data);
        f.setEtx(ETX);
        f.setEot(EOT);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(SOH);
        bytes.write(frameId);
        bytes.write(cmd);
        if (cmd == (byte) 0xDD) {
            bytes.write(extCmd);
        }
        int len = data == null ? 0 : data.length;
        bytes.write(len >> 8);
        bytes.write(len);
        if (data != null) {
            bytes.write(data, 0, data.length);
        }
        bytes.write(ETX);
        bytes.write(f.getSum());
        return bytes.toByteArray();
    }

    public int frameData(byte frameId, byte cmd, byte[] data, byte[] out, int timeoutMs) {
        return exchange(frameId, cmd, (byte) 0, data, out);
    }

    /** Waits for a text frame from the device; -1 when none arrives. */
    public int receiveTextFrame(int timeoutMs, int frameId) {
        return read(null) < 0 ? -1 : 0;
    }
}
