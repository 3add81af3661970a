/*
 * Talks to a payment terminal over one TCP socket. Each serialized request must be confirmed by a
 * single acknowledgement byte; replies are then read up to an end-of-text byte, parsed by
 * MessageUtils and answered with ACK or NAK. transmit and transmitWithListener both run connect,
 * then sendWithRetry, then the same read loop. They differ only in whether the results also go to
 * a ResponseListener. host, port and retryCount must be set before connect. The socket and its
 * buffered streams are created lazily, shared by all methods and cleared by close.
 */
package terminal;

import android.util.Log;

import app.protocol.MessageUtils;
import errors.ProtocolException;
import payment.errors.TerminalException;
import payment.protocol.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TerminalConnection implements AutoCloseable {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public BufferedInputStream input;
    public BufferedOutputStream output;
    public Socket socket;
    public String host;
    public int port;
    public int retryCount;

    /**
     * Renders each byte as two uppercase hex digits plus a space, for logging, so n bytes give 3n
     * characters: {0x02, (byte) 0xAF} becomes "02 AF " with a trailing space.
     */
    public static String toHex(byte[] request) {
        char[] chars = new char[request.length * 3];
        for (int i = 0; i < request.length; i++) {
            byte v = request[i];
            // Masking with 255 before the shift stops sign extension: byte 0xAF is -81, masks to
            // 175, and 175 >>> 4 is 10, giving 'A'.
            chars[i * 3] = HEX_DIGITS[(v & 255) >>> 4];
            chars[i * 3 + 1] = HEX_DIGITS[v & 15];
            chars[i * 3 + 2] = ' ';
        }
        return new String(chars);
    }

    /**
     * Reads chunks of up to 1024 bytes until one contains the end-of-text byte or the stream ends.
     * The whole chunk is kept, including any bytes after that marker. At end of stream it returns
     * whatever arrived, possibly nothing.
     */
    public static byte[] readResponse(BufferedInputStream bis) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        while (true) {
            int n = bis.read(data);
            if (n != -1) {
                buffer.write(data, 0, n);
                for (int i = 0; i < n; i++) {
                    // ETX ends a message
                    if (data[i] == 3) {
                        return buffer.toByteArray();
                    }
                }
            } else {
                return buffer.toByteArray();
            }
        }
    }

    public final void sendAck(boolean acked) throws IOException {
        // ACK or NAK
        output.write(acked ? 6 : 21);
        output.flush();
        Log.d("android => terminal", acked ? "acknowledged" : "not acknowledged");
    }

    /**
     * Sends the request and waits for one acknowledgement byte, for at most retryCount attempts. A
     * retryCount of zero or less skips the loop and throws at once.
     */
    public final void sendWithRetry(TransactionRequest request) throws TerminalException {
        int maxRetries = retryCount;
        int timeoutCount = 0;
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                // The timeout grows only after read timeouts, from 2000 ms to 4000 to 6000. A
                // wrong byte uses up an attempt without lengthening it.
                int timeout = 2000 + timeoutCount * 2000;
                socket.setSoTimeout(timeout);
                Log.d("android => terminal", toHex(MessageUtils.serialize(request)));
                output.write(MessageUtils.serialize(request));
                output.flush();
                byte ack = 0;
                try {
                    // End of stream returns -1, which is not 6 as a byte, so it counts as a failed
                    // attempt.
                    ack = (byte) input.read();
                } catch (SocketTimeoutException e) {
                    // A timeout is caught here, before the outer handler, so it leads to a retry
                    // rather than an exception.
                    ++timeoutCount;
                    Log.d("android => terminal", "timeout " + timeoutCount);
                }
                if (ack != 6) {
                    ++attempt;
                    continue;
                }
                Log.d("android <= terminal", "acknowledged");
                break;
            } catch (IOException e) {
                throw new TerminalException("Error writing to stream", e);
            }
        }
        if (attempt >= maxRetries) {
            throw new TerminalException("Terminal unreachable");
        }
    }

    public final Message2 transmit(TransactionRequest request) throws TerminalException {
        connect();
        sendWithRetry(request);
        try {
            socket.setSoTimeout(30000);
            int retries = 0;
            while (true) {
                if (input == null) {
                    input = new BufferedInputStream(socket.getInputStream());
                }
                byte[] raw = readResponse(input);
                Log.d("android <= terminal", toHex(raw));
                MessageType type = null;
                try {
                    type = MessageUtils.parseMessageType(raw);
                    // Branches on the enum position of the parsed type. Matched kinds are
                    // acknowledged before being returned or handled; other kinds get no
                    // acknowledgement here.
                    switch (type.ordinal()) {
                        case 1: {
                            TransactionResponse msg = MessageUtils.parseMessage(raw);
                            sendAck(true);
                            return msg;
                        }
                        case 3: {
                            ReversalMessage msg = MessageUtils.parseRequest(raw);
                            sendAck(true);
                            return msg;
                        }
                        // This kind is parsed and acknowledged but not returned, so the method
                        // then ends with null.
                        case 2: {
                            MessageUtils.parseResponse(raw);
                            sendAck(true);
                            break;
                        }
                    }
                } catch (ProtocolException e) {
                    sendAck(false);
                }
                // HOLD or an unparsed type allows three more reads; the fourth such message
                // throws.
                if (type == null || type == MessageType.HOLD) {
                    if (retries >= 3) {
                        throw new TerminalException("POS terminal response timeout");
                    }
                    ++retries;
                    continue;
                }
                return null;
            }
        } catch (SocketTimeoutException e) {
            throw new TerminalException("POS terminal response timeout", e);
        } catch (IOException e) {
            throw new TerminalException("Error reading from stream", e);
        }
    }

    /**
     * Runs the same exchange as transmit but passes each parsed message to the listener after
     * acknowledging it. Only a response is returned; a reversal or confirmation ends with null.
     */
    public final TransactionResponse transmitWithListener(TransactionRequest request,
            ResponseListener listener) throws TerminalException {
        connect();
        sendWithRetry(request);
        try {
            socket.setSoTimeout(30000);
            int retries = 0;
            while (true) {
                if (input == null) {
                    input = new BufferedInputStream(socket.getInputStream());
                }
                byte[] raw = readResponse(input);
                Log.d("android <= terminal", toHex(raw));
                MessageType type = null;
                try {
                    type = MessageUtils.parseMessageType(raw);
                    switch (type.ordinal()) {
                        case 1: {
                            TransactionResponse msg = MessageUtils.parseMessage(raw);
                            sendAck(true);
                            listener.onResponse(msg);
                            return msg;
                        }
                        case 3: {
                            ReversalMessage msg = MessageUtils.parseRequest(raw);
                            sendAck(true);
                            listener.onReversal(msg);
                            return null;
                        }
                        case 2: {
                            ConfirmationMessage msg = MessageUtils.parseResponse(raw);
                            sendAck(true);
                            listener.onConfirmation(msg);
                            break;
                        }
                    }
                } catch (ProtocolException e) {
                    sendAck(false);
                }
                if (type == null || type == MessageType.HOLD) {
                    if (retries >= 3) {
                        throw new TerminalException("POS terminal response timeout");
                    }
                    ++retries;
                    continue;
                }
                break;
            }
            return null;
        } catch (SocketTimeoutException e) {
            throw new TerminalException("POS terminal response timeout", e);
        } catch (IOException e) {
            throw new TerminalException("Error reading from stream", e);
        }
    }

    /**
     * Reuses an already connected socket. If connecting fails, a fresh Socket gets one more try;
     * each try has a 1000 ms connect timeout.
     */
    public final void connect() throws TerminalException {
        String hostname = host;
        int connectPort = port;
        if (socket == null) {
            socket = new Socket();
        }
        try {
            if (!socket.isConnected()) {
                socket.connect(new InetSocketAddress(hostname, connectPort), 1000);
            }
        } catch (IOException e) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(hostname, connectPort), 1000);
            } catch (IOException e2) {
                throw new TerminalException("Error opening stream", e2);
            }
        }
        try {
            // Streams are made only when missing, so they persist across calls until close clears
            // them.
            if (input == null) {
                input = new BufferedInputStream(socket.getInputStream());
            }
            if (output == null) {
                output = new BufferedOutputStream(socket.getOutputStream());
            }
        } catch (IOException e) {
            throw new TerminalException("Error opening stream", e);
        }
    }

    @Override
    public final void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
            input = null;
            output = null;
            socket = null;
        } catch (IOException e) {
            // suppress close failure
        }
    }
}
