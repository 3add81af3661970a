package androidx.emoji2.text;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Star printer driver (a device, not rebuilt). It takes the bytes the program
 * sends to a Star printer and writes them to standard output as readable text: printable text and
 * line breaks as they are, every other byte as [hex].
 */
public final class StarEncoder {
    public Context c;
    public final int mode;

    public StarEncoder(int mode) {
        this.mode = mode;
    }

    public static byte[] encodeText(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] encodeBytes(byte[] bytes) {
        return bytes.clone();
    }

    /** The stand-in holds no port, so there is nothing to release. */
    public static void release() {
    }

    public void send(byte[] data) throws IOException {
        StringBuilder out = new StringBuilder("[star printer]\n");
        String text = new String(data, StandardCharsets.UTF_8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch >= ' ' && ch != 127) {
                out.append(ch);
            } else {
                out.append('[').append(Integer.toHexString(ch)).append(']');
            }
        }
        System.out.println(out);
    }
}
