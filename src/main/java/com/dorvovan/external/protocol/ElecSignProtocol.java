/*
 * Builds and checks frames laid out as STX, a big-endian two-byte length, a command byte, an
 * optional payload, ETX and an XOR check byte. form writes a frame, getLrc computes the check
 * byte, and parse splits a received buffer back into fields, rejecting it unless that byte
 * matches.
 */
package com.dorvovan.external.protocol;

import com.dorvovan.common.LogUtils;

import java.util.Arrays;

/**
 * Electronic Signature Protocol Handler
 */
public class ElecSignProtocol {

    public byte[] form(ElecSignFrameData frameData) {
        short length;
        if (frameData.data != null) {
            // The length counts the command byte, payload and ETX, so a 3-byte payload gives 5.
            length = (short) (frameData.data.length + 2);
        }
        else {
            length = 2;
        }
        // Adds room for STX, both length bytes and the LRC, so a 3-byte payload makes a 9-byte
        // frame.
        byte[] data = new byte[length + 4];

        data[0] = frameData.stx;
        data[1] = (byte) ((length >> 8) & 0xFF);
        data[2] = (byte) (length & 0xFF);
        data[3] = frameData.commandId;

        int offset = 4;
        if (frameData.data != null) {
            System.arraycopy(frameData.data, 0, data, 4, frameData.data.length);
            offset += frameData.data.length;
        }
        data[offset++] = frameData.etx;
        data[offset++] = getLrc(frameData);
        return data;
    }

    public byte getLrc(ElecSignFrameData frameData) {
        short length = 2;
        if (frameData.data != null) {
            length += frameData.data.length;
        }
        // The check covers the two length bytes, command, payload and ETX but not STX; the order
        // of the XOR steps does not change the result.
        byte lrc = (byte) ((length) & 0xff);
        lrc ^= (byte) ((length >> 8) & 0xff);
        lrc ^= frameData.commandId;
        if (frameData.data != null) {
            for (byte data : frameData.data) {
                lrc ^= data;
            }
        }
        lrc ^= frameData.etx;
        return lrc;
    }

    public ElecSignFrameData parse(byte[] in) {
        ElecSignFrameData info = new ElecSignFrameData();
        // Six bytes is the smallest frame, one with an empty payload.
        if (in.length < 6) {
            return null;
        }
        info.stx = in[0];
        info.length = (short) ((in[1] << 8) & 0xFF00);
        info.length |= (in[2] & 0xFF);
        // Rejects a length too small to hold command and ETX, or one that runs past the buffer; a
        // high length byte of 0x80 or more makes the short negative, so it fails here too.
        if (info.length < 2 || info.length + 4 > in.length) {
            return null;
        }
        info.commandId = in[3];
        // A length of 2 yields an empty payload array rather than null, which gives getLrc the
        // same result as a missing payload.
        info.data = Arrays.copyOfRange(in, 4, info.length + 2);
        info.etx = in[info.length + 2];
        info.lrc = in[info.length + 3];
        byte sLrc = in[info.length + 3];
        byte sCLrc = getLrc(info);
        if (sLrc != sCLrc) {
            LogUtils.error(String.format("LRC = %02x; Calc LRC = %02x", sLrc, sCLrc));
            return null;
        }
        return info;
    }



}
