/*
 * Decodes each received message with ElecSignProtocol and hands decoded frames to the subclass's
 * notifyMessage. Outgoing frames are encoded with the same protocol and written to the
 * CommInterface given at construction.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.ElecSignProtocol;

public abstract class ElecSignObserver implements Observer {
    private CommInterface comm;
    public ElecSignObserver(CommInterface comm) {
        this.comm = comm;
    }

    @Override
    public void notify(byte[] msg) {
        // Messages the protocol cannot decode come back null and are dropped without notice.
        ElecSignFrameData data = new ElecSignProtocol().parse(msg);
        if (data == null) return;
        notifyMessage(data);
    }

    public abstract void notifyMessage(ElecSignFrameData data);

    public int sendData(ElecSignFrameData frameData) {
        ElecSignProtocol protocol;
        byte[] data;
        int ret;
        protocol = new ElecSignProtocol();

        // 校验数据是否将发
        if (frameData == null) {
            // -2 marks a null frame. Otherwise the result is whatever commWrite returns.
            return -2;
        }

        data = protocol.form(frameData);
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(data));

        ret = comm.commWrite(data, data.length);
        return ret;
    }

    /**
     * Writes the bytes as given, without protocol encoding.
     */
    public int sendData(byte[] data) {
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(data));
        return comm.commWrite(data, data.length);
    }
}
