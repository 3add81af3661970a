/*
 * Decodes received messages with MPosProtocol and matches them against the last frame sent through
 * sendData(MPosFrameData). Frames must carry the same order number, and frames that are not acks
 * must also carry the same command class and command. A matching frame with packageMode 0 is
 * acknowledged before it reaches notifyMessage. Nothing is delivered until a frame has been sent.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.protocol.MPosFrameData;
import com.dorvovan.external.protocol.MPosProtocol;

public abstract  class  MPosObserver implements Observer {
    private CommInterface comm;
    /**
     * The last frame passed to sendData; received frames are checked against it.
     */
    private MPosFrameData sendFrame;

    public MPosObserver(CommInterface comm) {
        this.comm = comm;
    }

    /**
     * The ack has packageMode 1, cmdClass and cmd both 0x30, and echoes the received order number;
     * other fields keep the defaults of a new MPosFrameData.
     */
    private byte[] formAck(MPosFrameData frame){
        MPosFrameData ackFrame;
        MPosProtocol protocol;
        protocol = new MPosProtocol();
        ackFrame = new MPosFrameData();

        ackFrame.packageMode = (byte)0x01;

        ackFrame.cmdClass = (byte)0x30;
        ackFrame.cmd = (byte) 0x30;
        ackFrame.orderNo = frame.orderNo;

        return protocol.form(ackFrame);
    }

    @Override
    public void notify(byte[] msg) {
        MPosProtocol protocol = new MPosProtocol();
        MPosFrameData data = protocol.parse(msg);
        if (data == null) return;
        // Before any send, or after a null send, every message is dropped.
        if (sendFrame == null) return;

        // 校验会话序列号
        if (sendFrame.orderNo != data.orderNo) {
            LogUtils.error(String.format("会话序列号 send %02X ; receive: %02X",
                    sendFrame.orderNo,
                    data.orderNo));
            return;
        }

        // Ack frames skip the command comparison and go straight to the subscriber.
        if (1 == data.packageMode) {
            LogUtils.debug("received ack = {}", new String(new byte[] {data.cmdClass, data.cmd}));
            notifyMessage(data);
            return;
        }

        if (sendFrame.cmdClass != data.cmdClass
            || sendFrame.cmd != data.cmd){
            LogUtils.debug(String.format("cmd 不相同 send: %02X%02X ; receive: %02X%02X",
                    sendFrame.cmdClass,
                    sendFrame.cmd,
                    data.cmdClass,
                    data.cmd));

            return;
        }

        // Only mode 0 is acknowledged, and the ack goes out before the subscriber sees the frame.
        // Other modes are delivered without an ack.
        if (0 == data.packageMode) {
            sendData(formAck(data));
            LogUtils.debug("send ack");
        }

        notifyMessage(data);
    }

    public abstract void notifyMessage(MPosFrameData data);

    public int sendData(MPosFrameData frameData) {
        MPosProtocol protocol;
        byte[] data;
        int ret;
        // Assigned before the null check, so sending null also clears the frame that replies are
        // matched against.
        sendFrame = frameData;
        protocol = new MPosProtocol();

        // 校验数据是否将发送
        if (frameData == null) {
            return -2;
        }

        data = protocol.form(sendFrame);
        LogUtils.error(String.format("send 会话序列号 = %02X", sendFrame.orderNo));
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(data));

        ret = comm.commWrite(data, data.length);
        return ret;
    }

    /**
     * Raw write, used here only to send acks.
     */
    private int sendData(byte[] data) {
        LogUtils.debug("Send data = {}", ByteUtils.byteArray2HexString(data));
        return comm.commWrite(data, data.length);
    }
}
