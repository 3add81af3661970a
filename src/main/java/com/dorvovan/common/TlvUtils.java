package com.dorvovan.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV as EMV uses it: a tag of one or more bytes given in hex, a length (short form below 128,
 * else 0x81/0x82 and one or two length bytes), then the value.
 */
public class TlvUtils {
    /** One TLV item: the tag's bytes, the length and the value. */
    public static byte[] getTLVData(String tag, byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = ByteUtils.hexString2ByteArray(tag);
        out.write(t, 0, t.length);
        if (v.length < 0x80) {
            out.write(v.length);
        } else if (v.length < 0x100) {
            out.write(0x81);
            out.write(v.length);
        } else {
            out.write(0x82);
            out.write(v.length >> 8);
            out.write(v.length);
        }
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** Appends one TLV item to the buffer. */
    public static void getTLVData(AutoIncreaseBuffer buffer, String tag, byte[] value) {
        buffer.write(getTLVData(tag, value));
    }

    /**
     * The values (as hex) of every item with the given tag in hex TLV data, in order. An empty tag
     * gives the value of every item.
     */
    public static List<String> decodingTLV(String tlvHex, String tag) {
        List<String> values = new ArrayList<>();
        byte[] data = ByteUtils.hexString2ByteArray(tlvHex);
        int i = 0;
        while (i < data.length) {
            int start = i;
            // a tag whose low five bits are all set continues while the next byte's top bit is set
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= data.length) {
                break;
            }
            String itemTag = ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(data, start, i));
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            int end = Math.min(data.length, i + len);
            if (tag == null || tag.isEmpty() || tag.equalsIgnoreCase(itemTag)) {
                values.add(ByteUtils.byteArray2HexString(java.util.Arrays.copyOfRange(data, i, end)));
            }
            i = end;
        }
        return values;
    }
}
