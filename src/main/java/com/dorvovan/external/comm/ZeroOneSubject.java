/*
 * Scans the buffer from index 0 with a step state machine for frames that begin with SOH 0x01 and
 * one of the ids 0x12, 0x13 or 0x15. Bytes before a valid start are removed by compacting. Returns
 * true with position just past the frame; returns false when a frame is incomplete, so the next
 * poll rescans it from the start.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ZeroOneSubject extends BaseSubject {
    private ZeroOneSubject() {

    }

    public ZeroOneSubject(CommInterface comm) {
        super(comm);
    }

    /**
     * 	[SOH][FrameNo][rxLen][data][ETX][BCC]
     */
    @Override
    public boolean parseFrame(ByteBuffer buffer) {
        byte data;
        int rxLen = 0;
        byte[] objects = null;
        byte frameId = 0x00;
        /**

         命名 名称      内容
         SOH 标题码1               指示每个数据帧的开始
         FrameID char              包序号
         rxLen int                 数据字段长度如果数据长度 <256，使用 1个字节；如果长度
         >= 256，使用 2 个字节
         Data char [0-65535]       数据字段
         ETX 正文结尾      0x03    表示数据的结束
         BCC char                  Xor(FrameID, rxLen, DATA,ETX)

         */
        if (buffer.limit() > 0) {
            ((Buffer) buffer).position(0);
        }

        // Steps: 0 waits for SOH, 1 reads the frame id, 2 takes the byte after it, 3 reads the
        // length, 4 reads the data, 5 expects ETX, 6 takes the final byte.
        int step = 0;

        while (buffer.hasRemaining()) {
            data = buffer.get();

            switch (step) {
                case 0:
                    // Reached only with position at 1, so compact followed by flip drops exactly
                    // this byte and restarts at index 0.
                    if (data != (byte) 0x01) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        buffer.compact();
                        ((Buffer) buffer).flip();

                        continue;
                    } else {
                        step++;
                    }
                    break;

                case 1:
                    // Repeated SOH bytes are skipped; on success they stay inside the bytes handed
                    // to observers.
                    if (data == (byte) 0x01) {
                        continue;
                    }

                    // Any other id drops everything read so far (the SOH bytes and this byte) and
                    // returns to step 0.
                    if (data == (byte) 0x12 || data == (byte) 0x13 || data == (byte) 0x15) {
                        frameId = data;
                        step++;
                    } else {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        step = 0;
                        buffer.compact();
                        ((Buffer) buffer).flip();

                        continue;
                    }
                    break;

                case 2:
                    // The byte read in this step is not examined. An 0x13 frame has no length,
                    // data or ETX, so it ends after one more byte: 4 bytes in all.
                    if (frameId == 0x13) {
                        step = 6;
                    } else {
                        step++;
                        rxLen = 0;
                    }
                    break;

                case 3:
                    if (frameId == 0x15) {
                        // Id 0x15 uses a big-endian two-byte length, for example 0x01 0x00 gives
                        // 256. If the second byte has not arrived yet, it returns false and the
                        // whole frame is rescanned later.
                        if (buffer.limit() != buffer.position()) {
                            // 两字节长度
                            rxLen = ((data&0xff) << 8) + (buffer.get()&0xff);
                        }
                        else
                        {
                            LogUtils.debug("Len byte not receive over {}, {}", buffer.limit(), buffer.position());
                            return false;
                        }
                    } else {
                        rxLen = data&0xff;
                    }

                    LogUtils.debug("rxLen = {}", rxLen);
                    objects = new byte[rxLen];
                    // A zero length goes straight to the ETX check.
                    step = rxLen > 0 ? step + 1 : 5;
                    break;

                case 4:
                    LogUtils.debug("position {}, {}", buffer.limit(), buffer.position());

                    // The loop has already consumed the first data byte, so only rxLen-1 more are
                    // needed; objects[0] stays 0. For example, an 0x12 frame with 2 data bytes is
                    // SOH, id, one byte, 0x02, d1, d2, 0x03 and a final byte: 8 bytes.
                    if (buffer.limit() >= buffer.position() + rxLen - 1) {
                        buffer.get(objects,1, rxLen-1);
                        step++;
                    } else {
                        LogUtils.debug("Not receive over {}, {}", buffer.limit(), rxLen);
                        return false;
                    }
                    break;

                case 5:
                    // A wrong ETX returns false without discarding anything, so these bytes remain
                    // buffered.
                    if (data == 0x03) {
                        step++;
                    } else {
                        return false;
                    }
                    break;

                case 6:
                    // 收到整帧
                    LogUtils.debug("position = {}, limit = {}", buffer.position(), buffer.limit());
                    // The byte just read is the BCC. Position now marks the frame end that
                    // BaseSubject copies out.
                    return true;
                default:
                    break;
            }
        }

        // Bytes ran out before a full frame was seen.
        return false;
    }

}
