/*
 * Encodes and decodes byte frames made of a header, a frame id, a command byte, an optional
 * length-prefixed payload, an optional end byte and an 8-bit additive checksum. The frame id
 * chooses the layout: 0x15 uses a two-byte length, other ids one byte, and parsed 0x13 frames stop
 * after the command byte. parse locates a frame inside a buffer but does not verify the checksum.
 */
package com.dorvovan.external.protocol;

import java.util.Arrays;

import app.text.StringUtils;

/**
 * Frame Protocol Handler
 */
public class ZeroOneProtocol {

    /**
     * 计算校验和
     */
    private byte getSum(FrameData frameData) {
        // The sum wraps modulo 256 and counts the header once, although form writes it four times.
        byte sum = (byte) (frameData.header + frameData.frameId + frameData.cmd1);
        if (frameData.data != null) {
            if (frameData.frameId == 0x15) {
                // Only 0x15 frames add the high length byte, matching the two-byte length form
                // writes for them.
                sum += (frameData.data.length >> 8) & 0xff;
            }
            sum += frameData.data.length & 0xff;
            for (byte b : frameData.data) {
                sum += b;
            }
        }
        // The end byte is summed for every id except 0x13.
        if (frameData.frameId != 0x13) {
            sum += frameData.end;
        }
        return sum;
    }

    /**
     * 组成完整数据帧
     */
    public byte[] form(FrameData frameData) {
        // A null frame gives null rather than an exception.
        if (frameData == null) {
            return null;
        }
        byte[] temp;
        int len = 0;
        if (frameData.data != null) {
            len = frameData.data.length;
            int l = StringUtils.alignedLength(len, 0x100, 0x100, 0x100);
            temp = new byte[l];
        }
        else {
            // Without payload a frame needs at most 8 bytes, so the fixed 128-byte buffer is
            // enough.
            temp = new byte[128];
        }
        Arrays.fill(temp, 0, 4, frameData.header);
        int index = 4;
        temp[index++] = frameData.frameId;
        temp[index++] = frameData.cmd1;
        if (len > 0) {
            // temp[index - 2] is the frame id written just above.
            if (temp[index - 2] == 0x15) {
                temp[index++] = (byte) (len >> 8 & 0xff);
                temp[index++] = (byte) (len & 0xff);
            }
            else {
                // Every other id gets a single length byte.
                temp[index++] = (byte) len;
            }
            System.arraycopy(frameData.data, 0, temp, index, frameData.data.length);
            index += frameData.data.length;
        }
        // The end byte is written only for ids 0x10, 0x12 and 0x15.
        if (frameData.frameId == 0x10 || frameData.frameId == 0x15 || frameData.frameId == 0x12) {
            temp[index++] = frameData.end;
        }
        // For header 0x01, id 0x12, command 0x05, payload {0x0A} and end 0x03 the frame is 01 01
        // 01 01 12 05 01 0A 03 26, since 0x01+0x12+0x05+0x01+0x0A+0x03 = 0x26.
        temp[index++] = getSum(frameData);
        // Trims the oversized buffer to the bytes actually written.
        return Arrays.copyOf(temp, index);
    }

    /**
     * 数据帧解析
     */
    public FrameData parse(byte[] in) {
        // States 0 to 5 step through header, id, command, length, payload and end byte; in states
        // 0 and 1 non-matching bytes are skipped, so repeated headers pass. A FrameData is always
        // returned, with unmatched fields left at their defaults.
        FrameData info = new FrameData();
        int currentIndex = 0;
        int dataSize = 0;
        for (int i = 0; i < in.length; i++) {
            switch (currentIndex) {
                case 0:
                    if (in[i] == 0x01) {
                        info.header = in[i];
                        currentIndex++;
                    }
                    break;
                case 1:
                    if (in[i] == 0x12 || in[i] == 0x13 || in[i] == 0x15) {
                        info.frameId = in[i];
                        currentIndex++;
                    }
                    break;
                case 2:
                    info.cmd1 = in[i];
                    if (info.frameId == 0x13) {
                        // State 6 falls to the default branch, which ignores every remaining byte.
                        currentIndex = 6;
                    }
                    else {
                        currentIndex++;
                        dataSize = 0;
                    }
                    break;
                case 3:
                    if (info.frameId == 0x15) {
                        // Reads two bytes as a big-endian length and advances i past the first.
                        dataSize = ((in[i++] & 0xff) << 8) + (in[i] & 0xff);
                    }
                    else {
                        dataSize = (in[i] & 0xff);
                    }
                    if (info.cmd1 == (byte) 0xdd) {
                        // For 0xdd the byte after the length is a second command byte; it is
                        // consumed here and counted in the declared length, hence the decrement.
                        info.cmd2 = in[++i];
                        dataSize -= 0x01;
                    }
                    if (info.cmd1 == (byte) 0xdb) {
                        // For 0xdb the second command byte is only peeked, so it also stays as the
                        // first payload byte.
                        info.cmd2 = in[i + 1];
                    }
                    currentIndex++;
                    break;
                case 4:
                    if (dataSize > 0) {
                        // The copy is capped to leave the last two bytes of the buffer for the end
                        // byte and checksum.
                        info.data = Arrays.copyOfRange(in, i, Math.min(i + dataSize, in.length - 0x02));
                        // With dataSize 3 at i 5, bytes 5 to 7 are copied and i becomes 7, so the
                        // loop increment lands on byte 8, the end byte.
                        i += dataSize - 1;
                    }
                    currentIndex++;
                    break;
                case 5:
                    if (in[i] == 0x03) {
                        info.end = in[i];
                        currentIndex++;
                    }
                    else {
                        // A wrong end byte restarts the search at the header state; fields already
                        // set are kept until overwritten.
                        currentIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return info;
    }

}
