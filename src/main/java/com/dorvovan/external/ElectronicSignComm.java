package com.dorvovan.external;

import com.dorvovan.external.comm.CommInterface;

import java.util.Arrays;

/**
 * Frame layer of the external electronic signature pad: sends an ElectronicSignFrameData command
 * and waits for the frame whose command id is the expected response. The answer's data is copied
 * into a byte[] or handed to an OnFrameListener; -1 when the pad gives no such answer.
 */
public class ElectronicSignComm {
    private final CommInterface mComm;
    private volatile boolean mCancelled;

    public ElectronicSignComm(CommInterface comm) {
        mComm = comm;
    }

    public void cancel() {
        mCancelled = true;
    }

    public int dealFrameData(byte cmd, byte[] data, byte respCmd, Object out, int timeout) {
        mCancelled = false;
        ElectronicSignFrameData frame = new ElectronicSignFrameData();
        frame.setStx((byte) 0x02);
        frame.setCommandId(cmd);
        frame.setData(data);
        frame.setEtx((byte) 0x03);
        byte[] bytes = frame.toByteArray();
        if (mComm.commWrite(bytes, bytes.length) < 0) {
            return -1;
        }
        byte[] buf = new byte[4096];
        int n = mCancelled ? 0 : mComm.commRead(buf, buf.length);
        ElectronicSignFrameData resp = new ElectronicSignFrameData(Arrays.copyOf(buf, Math.max(n, 0)));
        boolean ok = n > 0 && resp.getCommandId() == respCmd;
        byte[] respData = ok && resp.getData() != null ? resp.getData() : new byte[0];
        if (out instanceof byte[]) {
            System.arraycopy(respData, 0, (byte[]) out, 0, Math.min(respData.length, ((byte[]) out).length));
        } else if (out instanceof OnFrameListener) {
            ((OnFrameListener) out).onCommResult(ok ? 0 : -1, ok ? respData : null);
        }
        return ok ? 0 : -1;
    }
}
