/*
 * Finds frames that start with 0x02 and a two-byte big-endian length. The length covers the
 * command, data and ETX; one check byte follows ETX. A frame is therefore len+4 bytes long.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ElecSignSubject extends BaseSubject {
    private ElecSignSubject() {

    }

    public ElecSignSubject(CommInterface comm) {
        super(comm);
    }

    @Override
    public boolean parseFrame(ByteBuffer buffer) {
        byte[] frame = new byte[3];
        byte[] last = new byte[2];
        if (buffer.limit() < 3) return false;
        buffer.get(frame);

        // A wrong start byte drops just that one byte and returns false, so the next poll retries
        // from the following byte.
        if (frame[0] != (byte) 0x02) {
            ((Buffer) buffer).position(1);
            buffer.compact();
            ((Buffer) buffer).flip();
            return false;
        }

        int len = ((frame[1] << 8) & 0xff00) | (frame[2] & 0xff);

        if (len == 0) {
            ((Buffer) buffer).position(1);
            buffer.compact();
            ((Buffer) buffer).flip();
            return false;
        }

        // If the frame is incomplete, it returns false and waits for more bytes. For example,
        // len=5 needs 9 bytes held.
        if (buffer.limit() < len + 4 || len > buffer.capacity()) {
            LogUtils.error("buffer.limit() = {}, dataLen = {}", buffer.limit(), len);
            return false;
        }

        // Reads the command and data (len-1 bytes), then ETX and the check byte into last, so
        // position ends just past the frame.
        buffer.get(new byte[len - 1]);
        buffer.get(last);
        if (last[0] == (byte) 0x03) {
            return true;
        } else {
            return false;
        }
    }
}
