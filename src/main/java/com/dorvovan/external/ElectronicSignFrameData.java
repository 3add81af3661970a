/*
 * Holds one frame laid out as STX, a two-byte big-endian length, a command id, data, ETX and a
 * trailing XOR check byte. The byte-array constructor splits a received frame into these fields.
 * toByteArray rebuilds the frame and appends the check byte from getLrc. The length field counts
 * the command id and ETX as well as the data, so it is always the data length plus 2.
 */
package com.dorvovan.external;

import java.util.Arrays;

class ElectronicSignFrameData {
    private byte stx;
    private byte commandId;
    private byte[] data;
    private byte etx;

    public ElectronicSignFrameData() {
    }

    public ElectronicSignFrameData(byte[] frame) {
        // Input shorter than 6 bytes, or failing the length check below, leaves every field at its
        // default: null data and zero bytes.
        if (frame.length < 6) return;
        int len = ((frame[1] << 8) & 0xff00) | (frame[2] & 0xff);
        // ETX sits at index 4+len-2, so that index must exist. For example, len=4 gives data at
        // indexes 4..5 and ETX at 6, so the frame needs at least 7 bytes.
        if (len < 2 || 4 + len - 2 >= frame.length) return;
        stx = frame[0];
        commandId = frame[3];
        data = Arrays.copyOfRange(frame, 4, 4 + len -2);
        etx = frame[4 + len-2];
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte[] getData() {
        return data;
    }

    public byte getEtx() {
        return etx;
    }

    public byte getLrc() {
        short len = 2;
        if (data != null) {
            len += data.length;
        }
        // XORs the length's high and low bytes with the command id, each data byte and ETX; STX is
        // left out. For example, with no data, len=2 gives 0x02 ^ 0x00 ^ commandId ^ etx.
        byte lrc = (byte) (((len & 0xff) ^ ((len >> 8) & 0xff))^commandId);
        if (data != null) {
            for (byte b : data) {
                lrc ^= b;
            }
        }
        lrc ^= etx;
        return lrc;
    }

    public byte getStx() {
        return stx;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public void setStx(byte stx) {
        this.stx = stx;
    }

    public byte[] toByteArray() {
        byte[] sourceData;
        byte lrc;
        short len = 2;
        if (data != null) {
            len += data.length;
        }
        // The length bytes cover the command, data and ETX; the 4 extra bytes hold STX, the two
        // length bytes and the LRC.
        sourceData = new byte[len+4];
        int tmpLen = 0;
        sourceData[tmpLen++] = stx;
        sourceData[tmpLen++] = (byte) ((len >> 8) & 0xff);
        sourceData[tmpLen++] = (byte) (len & 0xff);
        sourceData[tmpLen++] = commandId;

        if (data != null) {
            System.arraycopy(data, 0, sourceData, tmpLen, data.length);
            tmpLen += data.length;
        }
        sourceData[tmpLen++] = etx;
        lrc = getLrc();
        sourceData[tmpLen++] = lrc;

        return sourceData;
    }
}
