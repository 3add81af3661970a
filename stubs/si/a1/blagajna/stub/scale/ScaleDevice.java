package si.a1.blagajna.stub.scale;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Bluetooth counter scale the scale service talks to. It speaks the scale's ASCII
 * line protocol over a pair of streams (the two ends of the Bluetooth link): every 200 ms it sends
 * the weight on the pan as "99" + stable flag + weight (5 digits) + tare flag + pieces (6 digits),
 * and it takes the "98" + value (5 digits) + XOR check lines the program sends, keeps the value and
 * reports it back. {@link #place(int)} puts goods of the given weight on the pan.
 */
public final class ScaleDevice {
    private final InputStream fromProgram;
    private final OutputStream toProgram;
    private final List<String> received = new ArrayList<>();
    private volatile int weight;
    private volatile Integer setValue;
    private volatile boolean running = true;

    public ScaleDevice(InputStream fromProgram, OutputStream toProgram) {
        this.fromProgram = fromProgram;
        this.toProgram = toProgram;
    }

    /** Starts talking on the link; returns this device. */
    public ScaleDevice start() {
        Thread sender = new Thread(this::sendLoop, "scale-send");
        sender.setDaemon(true);
        sender.start();
        Thread reader = new Thread(this::readLoop, "scale-read");
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    public void stop() {
        running = false;
    }

    /** Puts goods of this weight (in the scale's units) on the pan; 0 empties it. */
    public void place(int weight) {
        this.weight = weight;
    }

    /** The command lines received from the program so far. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void sendLoop() {
        while (running) {
            try {
                String frame = String.format(Locale.US, "99%c%05d%c%06d\r\n", '0', weight, weight == 0 ? '1' : '0', 0);
                Integer value = setValue;
                if (value != null) {
                    frame += String.format(Locale.US, "98%05d\r\n", value);
                }
                toProgram.write(frame.getBytes(StandardCharsets.US_ASCII));
                toProgram.flush();
                Thread.sleep(200);
            } catch (IOException | InterruptedException e) {
                running = false;
            }
        }
    }

    private void readLoop() {
        StringBuilder line = new StringBuilder();
        while (running) {
            try {
                int b = fromProgram.read();
                if (b < 0) {
                    running = false;
                    return;
                }
                if (b != '\n') {
                    line.append((char) b);
                    continue;
                }
                String command = line.toString();
                if (command.endsWith("\r")) {
                    command = command.substring(0, command.length() - 1);
                }
                line.setLength(0);
                synchronized (this) {
                    received.add(command);
                }
                System.out.println("[scale] received " + command);
                if (command.startsWith("98") && command.length() >= 8 && checks(command)) {
                    setValue = Integer.parseInt(command.substring(2, 7));
                }
            } catch (IOException e) {
                running = false;
            }
        }
    }

    /** The last character is the XOR of the ones before it. */
    private static boolean checks(String command) {
        char check = command.charAt(0);
        for (int i = 1; i < command.length() - 1; i++) {
            check ^= command.charAt(i);
        }
        return (byte) check == (byte) command.charAt(command.length() - 1);
    }
}
