package si.a1.blagajna.stub.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a network (Ethernet) receipt printer, the device the program's Ethernet printer
 * setting points at. It listens on 127.0.0.1, takes each job the program sends (ESC/POS bytes,
 * ended by an EOT byte), decodes it to readable lines (text, feeds, cuts, the cash drawer,
 * barcodes, QR codes and images) and writes them to standard output and to {@link #jobs()}.
 * After a job it closes the connection, as a printer that has taken the job does. Switched off, its port
 * refuses connections.
 */
public final class NetworkPrinter {
    private static final List<List<String>> JOBS = new ArrayList<>();
    private static ServerSocket server;
    private static int port;

    private NetworkPrinter() {
    }

    /** Starts the printer on a free port of 127.0.0.1 and returns its "host:port" address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            ServerSocket listening = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
            server = listening;
            port = listening.getLocalPort();
            Thread thread = new Thread(() -> serve(listening), "network-printer");
            thread.setDaemon(true);
            thread.start();
        }
        return "127.0.0.1:" + port;
    }

    /** Switches the printer off (its port refuses connections) or on again, on the same port. */
    public static synchronized void power(boolean on) throws IOException {
        if (!on && server != null) {
            server.close();
            server = null;
        } else if (on) {
            start();
        }
    }

    /** The decoded jobs received so far, oldest first. */
    public static synchronized List<List<String>> jobs() {
        return new ArrayList<>(JOBS);
    }

    private static void serve(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                byte[] job = readJob(socket);
                List<String> lines = decode(job);
                synchronized (NetworkPrinter.class) {
                    JOBS.add(lines);
                }
                for (String line : lines) {
                    System.out.println("[printer] " + line);
                }
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Reads until an EOT byte that no further bytes follow within a short wait. */
    private static byte[] readJob(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        socket.setSoTimeout(100);
        boolean sawEnd = false;
        long idleSince = System.currentTimeMillis();
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (java.net.SocketTimeoutException e) {
                if (sawEnd || System.currentTimeMillis() - idleSince > 5000) {
                    break;
                }
                continue;
            }
            if (b < 0) {
                break;
            }
            idleSince = System.currentTimeMillis();
            sawEnd = b == 4;
            job.write(b);
        }
        byte[] bytes = job.toByteArray();
        int length = bytes.length > 0 && bytes[bytes.length - 1] == 4 ? bytes.length - 1 : bytes.length;
        return java.util.Arrays.copyOf(bytes, length);
    }

    /** Turns ESC/POS bytes into readable lines. */
    public static List<String> decode(byte[] data) {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Charset charset = Charset.forName("IBM437");
        ByteArrayOutputStream qr = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            if (b == 0x0a) {
                lines.add(new String(text.toByteArray(), charset));
                text.reset();
                i++;
            } else if (b == 0x0d || b == 0x00) {
                i++;
            } else if (b == 0x1b && i + 1 < data.length) {
                int command = data[i + 1] & 0xff;
                i += 2;
                switch (command) {
                    case '@':
                        break;
                    case 't':
                        int page = at(data, i++);
                        charset = Charset.forName(page == 18 ? "IBM852" : "IBM437");
                        break;
                    case 'd':
                    case 'J':
                        flush(lines, text, charset);
                        for (int n = at(data, i++); n > 0 && command == 'd'; n--) {
                            lines.add("");
                        }
                        break;
                    case 'i':
                    case 'm':
                        flush(lines, text, charset);
                        lines.add("------------------------ cut ------------------------");
                        break;
                    case 'p':
                        flush(lines, text, charset);
                        lines.add("[cash drawer opened]");
                        i += 3;
                        break;
                    case '*':
                        int dots = at(data, i + 1) + 256 * at(data, i + 2);
                        int mode = at(data, i);
                        flush(lines, text, charset);
                        lines.add("[image column " + dots + " dots]");
                        i += 3 + dots * (mode >= 32 ? 3 : 1);
                        break;
                    default:
                        // ESC ! n, ESC a n, ESC E n, ESC - n, ESC 2/3 ...: one parameter byte
                        if (command != '2') {
                            i++;
                        }
                        break;
                }
            } else if (b == 0x1d && i + 1 < data.length) {
                int command = data[i + 1] & 0xff;
                i += 2;
                if (command == 'V') {
                    flush(lines, text, charset);
                    lines.add("------------------------ cut ------------------------");
                    int m = at(data, i++);
                    if (m >= 65) {
                        i++;
                    }
                } else if (command == 'k') {
                    int m = at(data, i++);
                    int start;
                    int end;
                    if (m >= 65) {
                        start = i + 1;
                        end = start + at(data, i);
                    } else {
                        start = i;
                        end = start;
                        while (end < data.length && data[end] != 0) {
                            end++;
                        }
                    }
                    end = Math.min(end, data.length);
                    flush(lines, text, charset);
                    lines.add("[barcode " + new String(data, start, end - start, charset) + "]");
                    i = m >= 65 ? end : end + 1;
                } else if (command == '(' && at(data, i + 2) == 49) {
                    int length = at(data, i) + 256 * at(data, i + 1);
                    int function = at(data, i + 3);
                    if (function == 80) {
                        qr.write(data, i + 5, Math.max(0, Math.min(length - 3, data.length - i - 5)));
                    } else if (function == 81) {
                        flush(lines, text, charset);
                        lines.add("[QR code " + new String(qr.toByteArray(), Charset.forName("UTF-8")) + "]");
                        qr.reset();
                    }
                    i += 2 + length;
                } else if (command == 'v' && at(data, i) == '0') {
                    int width = at(data, i + 2) + 256 * at(data, i + 3);
                    int height = at(data, i + 4) + 256 * at(data, i + 5);
                    flush(lines, text, charset);
                    lines.add("[image " + width * 8 + "x" + height + "]");
                    i += 6 + width * height;
                } else {
                    // GS ! n, GS h n, GS w n, GS H n, GS f n: one parameter byte
                    i++;
                }
            } else {
                text.write(b);
                i++;
            }
        }
        flush(lines, text, charset);
        return lines;
    }

    private static int at(byte[] data, int index) {
        return index < data.length ? data[index] & 0xff : 0;
    }

    private static void flush(List<String> lines, ByteArrayOutputStream text, Charset charset) {
        if (text.size() > 0) {
            lines.add(new String(text.toByteArray(), charset));
            text.reset();
        }
    }
}
