package app.error;

import buffer.SyncBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The framed command protocol of the fiscal printers: a request is
 * 01 LEN SEQ CMD DATA 05 BCC 03, the reply 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03
 * (LEN = 0x20 + the bytes from SEQ through 05, BCC = the sum of the bytes from LEN through 05 as
 * four digits 0x30..0x3F); 16 means "wait", 15 "resend". The reader thread puts what input sends
 * into buffer; frameHeader keeps the six status bytes of the last reply.
 */
public class PrinterProtocol {
    public byte[] frameHeader;
    public InputStream input;
    public OutputStream output;
    public int codePage;
    public int maxLineLength;
    public SyncBuffer buffer;
    public volatile boolean running;
    private int sequence = 0x20;

    /** Asks for the status (command 74), so that a printer that doesn't answer fails here. */
    public void open() throws IOException {
        sendCommand(74, "");
    }

    public void close() {
        running = false;
        try {
            input.close();
        } catch (IOException ignored) {
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    public void disconnect() {
        close();
    }

    /** Fiscal receipt open: bit 3 of status byte 2. */
    public boolean isReceiptOpen() {
        return (frameHeader[2] & 0x08) != 0;
    }

    /** Splits text at each of the separators, keeping empty fields. */
    public static String[] split(String text, String[] separators) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            for (String separator : separators) {
                if (text.startsWith(separator, i)) {
                    parts.add(text.substring(start, i));
                    start = i + separator.length();
                    i = start - 1;
                    break;
                }
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Sends command with data and returns the data of the reply; a reply whose status marks an
     * error (syntax, invalid command or general error) throws ByteArrayException with the status.
     */
    public synchronized String sendCommand(int command, String data) throws IOException {
        Charset charset = Charset.forName("windows-" + codePage);
        byte[] body = data.getBytes(charset);
        sequence = sequence >= 0x7F ? 0x20 : sequence + 1;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        frame.write(0x20 + 4 + body.length);
        frame.write(sequence);
        frame.write(command);
        frame.write(body, 0, body.length);
        frame.write(0x05);
        byte[] bytes = frame.toByteArray();
        writeChecksum(frame, bytes, 1, bytes.length);
        frame.write(0x03);
        byte[] request = frame.toByteArray();
        for (int attempt = 0; attempt < 3; attempt++) {
            output.write(request);
            output.flush();
            byte[] reply = readReply();
            if (reply == null) {
                continue;
            }
            int separator = indexOf(reply, 0x04);
            int end = indexOf(reply, 0x05);
            if (separator < 0 || end != separator + 7) {
                throw new IOException("Malformed reply from the printer");
            }
            byte[] status = new byte[6];
            System.arraycopy(reply, separator + 1, status, 0, 6);
            frameHeader = status;
            if ((status[0] & 0x23) != 0) {
                throw new ByteArrayException("Printer reports an error for command " + command, status);
            }
            return new String(reply, 4, separator - 4, charset);
        }
        throw new IOException("The printer does not answer");
    }

    /** Reads one reply frame (01 ... 03), or null when the printer asks to resend. */
    private byte[] readReply() throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            while (true) {
                int value = buffer.read(500);
                if (value == -1) {
                    throw new IOException("Timeout waiting for the printer");
                }
                if (reply.size() == 0) {
                    if (value == 0x15) {
                        return null;
                    }
                    if (value != 0x01) {
                        continue; // 16 (wait) and noise before the frame
                    }
                }
                reply.write(value);
                if (value == 0x03) {
                    byte[] bytes = reply.toByteArray();
                    int end = indexOf(bytes, 0x05);
                    ByteArrayOutputStream expected = new ByteArrayOutputStream();
                    writeChecksum(expected, bytes, 1, end + 1);
                    byte[] sum = expected.toByteArray();
                    for (int i = 0; i < 4; i++) {
                        if (end + 1 + i >= bytes.length || bytes[end + 1 + i] != sum[i]) {
                            return null;
                        }
                    }
                    return bytes;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for the printer", e);
        }
    }

    private static void writeChecksum(ByteArrayOutputStream out, byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        for (int shift = 12; shift >= 0; shift -= 4) {
            out.write(0x30 + ((sum >> shift) & 0x0F));
        }
    }

    private static int indexOf(byte[] bytes, int value) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
