/*
 * Finds frames that start with three 0x04 bytes and have a 9-byte header whose bytes 6..7 give a
 * big-endian data length. After the header come dataLen-1 bytes and a 3-byte trailer beginning
 * with ETX 0x03, so a frame is dataLen+11 bytes long.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MPosSubject extends BaseSubject {
    private MPosSubject() {

    }

    public MPosSubject(CommInterface comm) {
        super(comm);
    }

    @Override
    public boolean parseFrame(ByteBuffer buffer) {
        byte[] header = new byte[12];
        byte[] last = new byte[3];

        // With fewer than 15 bytes held, it returns false and waits.
        if (buffer.limit() < 15) return false;

        buffer.get(header, 0, 3);
        // A bad start drops one byte and returns false so the next poll rescans.
        if (!(header[0] == (byte) 0x04 && header[1] == (byte) 0x04 && header[2] == (byte) 0x04)) {
            ((Buffer) buffer).position(1);
            buffer.compact();
            ((Buffer) buffer).flip();
            return false;
        }

        buffer.get(header,3,6);
        // When header byte 3 is 0x01 and byte 8 is 0, the else branch consumes everything held,
        // empties the buffer and returns false.
        if (!((header[3] == (byte) 0x01) && header[8] == 0)) {
            // For example, header bytes 0x00 0x05 give 5, so 16 bytes must be held.
            int dataLen = ((header[6] & 0xff) << 8) + (header[7] & 0xff);
            if (dataLen < 1) {
                ((Buffer) buffer).position(1);
                buffer.compact();
                ((Buffer) buffer).flip();
                return false;
            }
            if (buffer.limit() < dataLen + 11) {
                LogUtils.error("dataLen = {}; buffer.limit() = {}", dataLen, buffer.limit());
                return false;
            }

            buffer.get(new byte[dataLen - 1]);
            buffer.get(last);
            // Only the ETX is compared. The two trailer bytes after it are consumed so position
            // ends after the frame.
            if (last[0] == (byte) 0x03) {
                return true;
            } else {
                return false;
            }
        } else {
            buffer.get(new byte[buffer.limit() - 9]);
            buffer.compact();
            ((Buffer) buffer).flip();
            return false;
        }
    }
}
