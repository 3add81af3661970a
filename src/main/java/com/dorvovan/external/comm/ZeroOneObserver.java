/*
 * Decodes each received message with ZeroOneProtocol and passes the result to notifyMessage, even
 * when it is null. Outgoing frames are length-checked, encoded and written to the CommInterface.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.ZeroOneProtocol;

public abstract class ZeroOneObserver implements Observer {
    private CommInterface comm;

    public ZeroOneObserver(CommInterface comm) {
        this.comm = comm;
    }

    @Override
    public void notify(byte[] msg) {
        ZeroOneProtocol protocol = new ZeroOneProtocol();
        FrameData frameData = protocol.parse(msg);
        notifyMessage(frameData);
    }

    public abstract void notifyMessage(FrameData data);

    public int sendData(FrameData frameData) {
        ZeroOneProtocol protocol;
        byte[] data;
        int ret;
        protocol = new ZeroOneProtocol();

        // 校验数据是否将发
        if (frameData == null) {
            // -2 marks a null frame or one whose data is too long. Otherwise the result is
            // whatever commWrite returns.
            return -2;
        }

        byte[] dataField = frameData.data;
        // 65535 is the largest value the two-byte length field can carry.
        if (dataField != null && dataField.length > 65535) {
            LogUtils.debug("Send data too long = {}", dataField.length);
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
