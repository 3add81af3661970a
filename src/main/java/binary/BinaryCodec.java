package binary;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Frames commands for the RS fiscal printer on USB: 0x01, length, sequence, command, data, 0x05,
 * four-nibble checksum, 0x03. Arguments are separated by a tab. reset() restarts the sequence.
 */
public class BinaryCodec {
    private static int sequence = 0x20;

    public final int kind;

    public BinaryCodec(int kind) {
        this.kind = kind;
    }

    public static void reset() {
        sequence = 0x20;
    }

    // The index-th argument of a command: a tab before every argument but the first.
    public static byte[] argument(int index, String value) {
        byte[] text = value.getBytes(Charset.forName("windows-1250"));
        if (index == 0) {
            return text;
        }
        byte[] withSeparator = new byte[text.length + 1];
        withSeparator[0] = 9;
        System.arraycopy(text, 0, withSeparator, 1, text.length);
        return withSeparator;
    }

    public static byte[] frame(byte command, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x20 + 4 + dataLength);
        body.write(sequence);
        sequence = sequence >= 0x7F ? 0x20 : sequence + 1;
        body.write(command);
        if (data != null) {
            body.write(data, 0, data.length);
        }
        body.write(0x05);
        byte[] checked = body.toByteArray();
        int checksum = 0;
        for (byte b : checked) {
            checksum += b & 255;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(checked, 0, checked.length);
        for (int shift = 12; shift >= 0; shift -= 4) {
            out.write(0x30 + ((checksum >> shift) & 15));
        }
        out.write(0x03);
        return out.toByteArray();
    }
}
