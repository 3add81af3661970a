/*
 * Holds the fields of a frame made of a start byte, frame id, command, optional extended command,
 * data, ETX and EOT. getSum derives an 8-bit additive checksum from them. The class only stores
 * values and adds them up; it does no encoding or parsing.
 */
package com.dorvovan.external;

/**
 *  数据帧
 */
class ExternalFrameData {
    private byte  soh;
    private byte  frameId; // 包序号
    private byte  cmd;
    private byte  extCmd; // 扩展命令字
    private byte[] data; // 数据字段
    private byte  etx;
    private byte  eot;

    public byte getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }

    public byte getEot() {
        return eot;
    }

    public byte getEtx() {
        return etx;
    }

    public byte getExtCmd() {
        return extCmd;
    }

    public byte getFrameId() {
        return frameId;
    }

    public byte getSoh() {
        return soh;
    }

    /**
     * The sum wraps modulo 256 through byte arithmetic. EOT is never added. For example, soh=0x01,
     * frameId=0x12, cmd=0x02, no data and etx=0x03 give 0x18.
     */
    public byte getSum() {
        byte sum;
        sum = (byte)(soh + frameId);
        sum += cmd;
        // Only command 0xDD adds the extended command, plus a constant 1.
        if (cmd == (byte)0xDD) {
            sum += extCmd;
            sum += 1;
        }

        if (data != null) {
            // The data length is added as two bytes, high then low. For example, 300 bytes adds
            // 0x01 and 0x2C before the data bytes themselves.
            sum += (byte)(data.length/256);
            sum += (byte)(data.length & 0xFF);

            for (int i=0; i<data.length; i++) {
                sum += data[i];
            }
        }

        // Frames with id 0x13 leave ETX out of the sum.
        if (frameId != (byte)0x13) {
            sum += etx;
        }

        return sum;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEot(byte eot) {
        this.eot = eot;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public void setExtCmd(byte extCmd) {
        this.extCmd = extCmd;
    }

    public void setFrameId(byte frameId) {
        this.frameId = frameId;
    }

    public void setSoh(byte soh) {
        this.soh = soh;
    }
}
