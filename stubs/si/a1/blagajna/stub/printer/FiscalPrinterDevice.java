package si.a1.blagajna.stub.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the fiscal printers (a device): Kosovo's on Bluetooth and Serbia's on USB, which share the
 * framing. It answers the framed commands of the program's printer protocol (app.error.PrinterProtocol: 01 LEN SEQ CMD DATA 05 BCC 03, answered by
 * 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03) as an idle fiscal printer does: status ok, its tax
 * number, its firmware line, the items programmed into it, the receipt and daily report numbers it
 * keeps counting. It prints what it gets as readable lines ({@code [fiscal printer] ...}) on standard
 * output. A command it does not know is answered with the invalid-command status bit. Switched off,
 * it answers nothing. {@link #attach} serves one Bluetooth link (the two streams of a socket), {@link #answer}
 * one USB transfer; the printer's memory stays from one link to the next.
 */
public final class FiscalPrinterDevice {
    private static final Charset CHARSET = Charset.forName("windows-1252");

    public final String taxNumber;
    private final Map<Integer, String[]> items = new TreeMap<>();
    private volatile boolean on = true;
    private int receiptNumber;
    private int closureNumber;

    public FiscalPrinterDevice(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    /** Switches the printer on or off; off, it leaves every command unanswered. */
    public void power(boolean on) {
        this.on = on;
        System.out.println("[fiscal printer] switched " + (on ? "on" : "off"));
    }

    /** Serves the link whose streams are given on a thread of its own, until the program closes it. */
    public void attach(InputStream fromProgram, OutputStream toProgram) {
        Thread thread = new Thread(() -> serve(fromProgram, toProgram), "fiscal-printer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (true) {
            int value;
            try {
                value = in.read();
            } catch (IOException e) {
                // a pipe whose last writing thread has ended: the link stays, the next command comes from another thread
                if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                    return;
                }
                sleep();
                continue;
            }
            if (value == -1) {
                return; // the program closed the link
            }
            if (frame.size() == 0 && value != 0x01) {
                continue;
            }
            frame.write(value);
            if (value == 0x03) {
                byte[] request = frame.toByteArray();
                frame.reset();
                if (on) {
                    try {
                        out.write(answer(request));
                        out.flush();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isOn() {
        return on;
    }

    /** The reply frame to one request frame; a request with a wrong checksum is asked again (15). */
    public synchronized byte[] answer(byte[] request) {
        int end = request.length - 6; // the 05 before the checksum
        if (end < 4 || request[end] != 0x05 || !checksum(request, 1, end + 1).equals(new String(request, end + 1, 4, CHARSET))) {
            return new byte[] {0x15};
        }
        int sequence = request[2] & 0xFF;
        int command = request[3] & 0xFF;
        String data = new String(request, 4, end - 4, CHARSET);
        byte[] status = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        String reply = execute(command, data, status);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] body = reply.getBytes(CHARSET);
        frame.write(0x01);
        frame.write(0x20 + 11 + body.length);
        frame.write(sequence);
        frame.write(command);
        frame.write(body, 0, body.length);
        frame.write(0x04);
        frame.write(status, 0, status.length);
        frame.write(0x05);
        byte[] bytes = frame.toByteArray();
        byte[] sum = checksum(bytes, 1, bytes.length).getBytes(CHARSET);
        frame.write(sum, 0, sum.length);
        frame.write(0x03);
        return frame.toByteArray();
    }

    private String execute(int command, String data, byte[] status) {
        switch (command) {
            case 74: // status
                return "";
            case 99: // tax number
                return taxNumber;
            case 90: // diagnostic information
                return "FP-KS 1.00 17Dec26 1200,C0DE,00000000,DT000001,44000001";
            case 47:
                print("display, upper line: " + data);
                return "";
            case 35:
                print("display, lower line: " + data);
                return "";
            case 71:
                print("test print: FP-KS 1.00, tax number " + taxNumber + ", " + items.size() + " items, receipt no. " + receiptNumber);
                return "";
            case 107: // items: P program, R read, D delete
                return item(data);
            case 120:
                return "";
            case 69: // daily report (Z), cleared by the closure
                closureNumber++;
                print("daily report (Z) no. " + closureNumber + ", receipts until now " + receiptNumber);
                return closureNumber + ",0.00,0.00,0.00,0.00,0.00,0.00,0.00,0.00";
            case 53: // total and payment: no receipt is open, nothing is paid
                return "F0.00";
            case 56: // closes the fiscal receipt
                receiptNumber++;
                print("fiscal receipt no. " + receiptNumber + " closed");
                return receiptNumber + "," + receiptNumber;
            case 76: // the fiscal transaction: none open
                return "0,0,0.00,0.00";
            case 60: // cancels the receipt
                print("receipt cancelled");
                return "";
            default:
                status[0] |= 0x02; // invalid command
                return "";
        }
    }

    private String item(String data) {
        if (data.indexOf('\t') > 0) { // the USB printer's form: fields apart by tabs
            String[] fields = data.split("\t", 5);
            if (fields[0].equals("R")) {
                String[] item = items.get(Integer.parseInt(fields[1]));
                return item == null ? "F" : "P\t" + item[0] + "\t" + item[1] + "\t" + item[3] + "\t" + item[5];
            }
            if (fields[0].equals("P") && fields.length == 5) {
                items.put(Integer.parseInt(fields[1]), new String[] {fields[1], fields[2], "1", fields[3], "1", fields[4]});
                print("item " + fields[1] + " " + fields[4] + ", tax group " + fields[2] + ", price " + fields[3]);
                return "P";
            }
            return "F";
        }
        if (data.startsWith("DA")) {
            items.clear();
            print("items deleted");
            return "P";
        }
        if (data.startsWith("R")) {
            String[] item = items.get(Integer.parseInt(data.substring(1)));
            if (item == null) {
                return "F";
            }
            return "P" + item[0] + "," + item[1] + "," + item[2] + "," + item[3] + ",0.00,0,0,," + item[5];
        }
        if (data.startsWith("P") && data.length() > 2) {
            // P, tax group letter, PLU "," group "," price "," "," quantity "," name
            String[] fields = data.substring(2).split(",", 6);
            if (fields.length < 6) {
                return "F";
            }
            String[] item = {fields[0], data.substring(1, 2), fields[1], fields[2], fields[4], fields[5]};
            items.put(Integer.parseInt(fields[0]), item);
            print("item " + item[0] + " " + item[5] + ", tax group " + item[1] + ", price " + item[3]);
            return "P";
        }
        return "F";
    }

    private static void print(String line) {
        System.out.println("[fiscal printer] " + line);
    }

    private static String checksum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        StringBuilder text = new StringBuilder();
        for (int shift = 12; shift >= 0; shift -= 4) {
            text.append((char) (0x30 + ((sum >> shift) & 0x0F)));
        }
        return text.toString();
    }
}
