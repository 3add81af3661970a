package si.a1.blagajna.stub.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the external card payment terminal, which can't be had: a TCP server on 127.0.0.1 that
 * speaks the terminal's framing (requests STX STX, body, ETX, XOR checksum; responses one STX; ACK/NAK) and
 * answers each request from what it asks. A sale is approved while its amount fits the card's remaining
 * limit, else refused; approved sales are kept, so a void or a cancellation of the last one reverses it and
 * totals/settlement report them. Request body: message type(2) version(2) class(2) session(4) transaction
 * type(2) sequence(1) reserved(2) reference to void, then FS amount (minor units) and FS-separated fields.
 * Response: type "10", code(2) day(2) year(4) transaction type(2) response code(2) authorisation(6)
 * reference(4) trace(6) time(6), then FS-separated fields.
 */
public final class CardTerminalServer {
  static final byte STX = 2, ETX = 3, ACK = 6, NAK = 21, FS = 28;

  /** One approved transaction. */
  public static final class Sale {
    public final String reference;
    public final long amount;
    public boolean reversed;

    Sale(String reference, long amount) {
      this.reference = reference;
      this.amount = amount;
    }
  }

  /** What the card may still spend, in minor units. */
  public static volatile long limit = 1_000_000;
  public static final List<Sale> sales = new ArrayList<>();
  private static ServerSocket server;
  private static int counter;

  private CardTerminalServer() {}

  /** Starts the server once and returns its port. */
  public static synchronized int start() throws IOException {
    if (server == null) {
      server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
      Thread t = new Thread(CardTerminalServer::acceptLoop, "card-terminal");
      t.setDaemon(true);
      t.start();
    }
    return server.getLocalPort();
  }

  private static void acceptLoop() {
    while (true) {
      try (Socket s = server.accept()) {
        serve(s.getInputStream(), s.getOutputStream());
      } catch (IOException e) {
        // the register closed the connection; wait for the next one
      }
    }
  }

  private static void serve(InputStream in, OutputStream out) throws IOException {
    while (true) {
      byte[] frame = readFrame(in);
      if (frame == null) {
        return;
      }
      byte[] body = body(frame);
      if (body == null) {
        out.write(NAK);
        out.flush();
        continue;
      }
      out.write(ACK);
      out.flush();
      try { // the card holder takes a moment at the terminal: the answer never comes with the ACK
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return;
      }
      byte[] response = frame(answer(new String(body, StandardCharsets.ISO_8859_1)));
      for (int attempt = 0; attempt < 3; attempt++) {
        out.write(response);
        out.flush();
        int ack = in.read();
        if (ack != NAK) {
          break;
        }
      }
    }
  }

  /** Bytes up to and including the checksum after ETX; null at end of stream. */
  static byte[] readFrame(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1) {
      buf.write(b);
      if (b == ETX) {
        int lrc = in.read();
        if (lrc == -1) {
          return null;
        }
        buf.write(lrc);
        return buf.toByteArray();
      }
    }
    return null;
  }

  /** The body from the type to ETX, or null when the checksum is wrong. */
  static byte[] body(byte[] frame) {
    int start = 0;
    while (start < frame.length && frame[start] == STX) {
      start++;
    }
    byte lrc = 0;
    for (int i = start; i < frame.length - 1; i++) {
      lrc ^= frame[i];
    }
    if (start >= frame.length - 1 || lrc != frame[frame.length - 1]) {
      return null;
    }
    byte[] body = new byte[frame.length - 2 - start];
    System.arraycopy(frame, start, body, 0, body.length);
    return body;
  }

  static byte[] frame(String body) {
    byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
    byte lrc = ETX;
    for (byte x : b) {
      lrc ^= x;
    }
    byte[] f = new byte[b.length + 3];
    f[0] = STX;
    System.arraycopy(b, 0, f, 1, b.length);
    f[b.length + 1] = ETX;
    f[b.length + 2] = lrc;
    return f;
  }

  /** The response body for one request body. */
  static synchronized String answer(String request) {
    String type = field(request, 10, 2);
    int fs = request.indexOf(FS);
    long amount = fs < 0 ? 0 : parseAmount(request.substring(fs + 1, Math.max(fs + 1, request.indexOf(FS, fs + 1))));
    String text = "";
    boolean ok;
    String reference = String.format(Locale.US, "%04d", (++counter) % 10000);
    switch (type) {
      case "01": // sale
        ok = amount > 0 && amount <= limit;
        if (ok) {
          limit -= amount;
          sales.add(new Sale(reference, amount));
        }
        text = ok ? "APPROVED" : "DECLINED";
        break;
      case "10": // void of a given sale
      case "11": // cancel the previous transaction
        Sale sale = findToReverse(request, type.equals("11"));
        ok = sale != null;
        if (ok) {
          sale.reversed = true;
          limit += sale.amount;
          reference = sale.reference;
        }
        text = ok ? "REVERSED" : "NO SUCH TRANSACTION";
        break;
      case "30": // settlement
      case "32": // current totals
        long total = 0;
        int count = 0;
        for (Sale s : sales) {
          if (!s.reversed) {
            total += s.amount;
            count++;
          }
        }
        ok = true;
        text = count + " " + total;
        if (type.equals("30")) {
          sales.clear();
        }
        break;
      default:
        ok = true;
        break;
    }
    System.out.println("[terminal] request " + type + " amount " + amount + " -> " + text); // what the terminal was asked and answered
    Date now = new Date();
    StringBuilder sb = new StringBuilder();
    sb.append("10").append("00").append(new SimpleDateFormat("dd", Locale.US).format(now))
        .append(new SimpleDateFormat("yyyy", Locale.US).format(now)).append(type.isEmpty() ? "00" : type)
        .append(ok ? "02" : "04").append(ok ? String.format(Locale.US, "%06d", counter) : "000000")
        .append(reference).append(String.format(Locale.US, "%06d", counter))
        .append(new SimpleDateFormat("HHmmss", Locale.US).format(now));
    sb.append((char) FS).append(text);
    for (int i = 0; i < 48; i++) {
      sb.append((char) FS);
    }
    return sb.toString();
  }

  private static Sale findToReverse(String request, boolean last) {
    for (int i = sales.size() - 1; i >= 0; i--) {
      Sale s = sales.get(i);
      if (s.reversed) {
        continue;
      }
      if (last || parseAmount(s.reference) == parseAmount(field(request, 17, Math.max(0, request.indexOf(FS) - 17)))) {
        return s;
      }
    }
    return null;
  }

  private static String field(String body, int at, int len) {
    return body.length() >= at + len ? body.substring(at, at + len) : "";
  }

  private static long parseAmount(String digits) {
    try {
      return Long.parseLong(digits.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
