/*
 * Drives a Bluetooth receipt printer over an RFCOMM socket, using one of two command dialects
 * chosen from options in the connection string. The constructor connects at once, and connect()
 * runs again at the start of writeBytes, readBytes and getStatus, so an I/O error that clears
 * socket makes the next call reconnect. printAndWaitStatus and pollStatus write command buffers,
 * then loop on getStatus, and for ESC/POS also on a raw response read, until the printer reports
 * completion, goes offline or a timeout passes. The static pendingResponse is shared by all
 * instances: readStatusPacket stores a packet there, and the ESC/POS polling loops consume it
 * before reading the stream again. checkFirmware reads the model and version and, depending on
 * them, can load a timeout from a DIP-switch query into timeoutMillis.
 */
package app.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.syratra.CursorUtils;
import app.checks.Checks;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printer that communicates via Bluetooth
 *         - Protocols:  - Star
 *                       - ESCPOS (Epson)
 */
public final class BluetoothPrinter extends PrinterBase {
    /*Properties */
    public final String connectionString;
    /**
     * Null means not connected. connect() opens a socket only while this is null, and the I/O
     * error paths set it back to null so the next call reconnects.
     */
    public BluetoothSocket socket = null;
    /**
     * Set from the connection options. When true, writeBytes flushes the stream after every write.
     */
    public boolean flushAfterWrite;
    /**
     * Selects the standard RFCOMM socket factory when true, or the insecure variant called through
     * reflection when false.
     */
    public boolean secure = false;
    /**
     * Holds either "StarLine" or "ESCPOS". Every check uses ==, which only matches when the value
     * is one of those same literal constants. A value equal in content but built at runtime would
     * match neither branch.
     */
    public String protocol = "StarLine";
    public String modelName = "";
    public String firmwareVersion = "";
    /**
     * When true, connect() retries adapter-state failures and IOExceptions until its 10 s window
     * ends instead of failing on the first error.
     */
    public boolean retryOnFailure = false;
    /**
     * -1 means no width was given. parseNumber only yields 0..255 or -1. pollStatus stretches its
     * timeout to (printWidth + 3) seconds when that is longer.
     */
    public int printWidth = -1;
    /**
     * Always starts with the three-character "BT:" prefix, which substring(3) strips before
     * matching. A length of exactly 3 means no name or address has been filled in yet.
     */
    public String deviceName = "BT:";
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Set to 10000 by the constructor and to 3000 by setShortTimeout. readDipSwitch may overwrite
     * it with the printer's own setting.
     */
    public int timeoutMillis;
    /**
     * Static, so a packet stored by one instance is visible to every instance. It is cleared after
     * the ESC/POS polling loops parse it.
     */
    public static byte[] pendingResponse = null;

    static {
        new Vector<>();
    }


    /**
     * Constructor
     * @param connectionString Information about the printer
     */
    public BluetoothPrinter (String connectionString) {
        // connect() reads this to find the device and the options after the first ';'.
        this.connectionString = connectionString;
        this.timeoutMillis = 10000;
        // Connects eagerly. Because connect() uses @SneakyThrows, a PrinterException can escape
        // the constructor even though none is declared.
        connect();
    }


    /**
     * Print and wait status
     */
    @Override
    public final PrinterStatus printAndWaitStatus () throws PrinterException {
        // Checks the status, checks the firmware, sends one concatenated command block, then polls
        // until the printer signals the job finished. Timeouts are converted to PrinterException
        // at the end.
        try {
            final PrinterStatus firstStatus = getStatus();
            PrinterStatus secondStatus;

            /* Status check for offline */
            if (firstStatus.offline) {
                // Fails before anything is sent, so an offline printer receives no partial job.
                throw new PrinterException("Printer is offline", 0);
            }

            /* Status check for checked block */
            if ("StarLine" == protocol && !firstStatus.checkedBlockAvailable) {
                // For StarLine the checked-block feature is required, because completion below is
                // detected through printCounter.
                throw new PrinterException("Checked block is not avaible for this printer", 0);
            }

            /* Check printer firmware */
            try {
                // Can change timeoutMillis through readDipSwitch, but this method keeps its own
                // fixed 10 s limit.
                checkFirmware();
            }
            catch (PrinterException e) {
                throw new PrinterException(e.getMessage(), 0);
            }

            /* Print and wait buffer */
            ArrayList<byte[]> printBuffer = new ArrayList<byte[]>();

            /* Optional command when printWidth is set */
            byte[] printWidthBuffer;
            byte[] setBuffer;
            byte[] printAndWaitStatusBuffer;
            // The width command is only prepended when a width was parsed from the options.
            if (-1 != printWidth) {
                printWidthBuffer = new byte[]{};
                printBuffer.add(printWidthBuffer);
            }

            setBuffer = "StarLine" == protocol ? new byte[]{} : new byte[]{};
            printBuffer.add(setBuffer);

            /* Print and wait status */
            printAndWaitStatusBuffer = "StarLine" == protocol ?
                    new byte[]{} :
                    "ESCPOS" == protocol ? new byte[]{} : null;
            // The buffers are joined in the order they were added, so the width, set, print and
            // ready commands reach the printer as one write.
            printBuffer.add(printAndWaitStatusBuffer);

            /* Write command to printer */
            final int timeout = 10000;
            // startTime is taken before the write, so the 10 s limit also covers sending the
            // commands.
            long startTime = System.currentTimeMillis();
            if ("StarLine" == protocol) {
                /* Ready to receive status */
                byte[] readyNormalStatusBuffer = new byte[]{};
                printBuffer.add(readyNormalStatusBuffer);

                byte[] commands = concatBuffers(printBuffer);
                writeBytes(commands.length, commands);

                /* To poll the status of the printer StarLine */
                while (true) {

                    secondStatus = getStatus();
                    if (secondStatus.offline) {
                        throw new PrinterException("Printer is offline", 0);
                    }

                    // A printCounter of 1 marks completion for StarLine. Any other value sleeps
                    // 200 ms and polls again until more than 10000 ms have passed.
                    if (0x01 == secondStatus.printCounter) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    }
                    catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                    if ((System.currentTimeMillis() - startTime) > timeout) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }
            }
            else {
                /* Ready to receive status */
                byte[] readyEscposStatusBuffer = new byte[]{};
                printBuffer.add(readyEscposStatusBuffer);

                // Ten bytes is enough for the 8-byte minimum checked below.
                byte[] response = new byte[10];
                int readResponseLength;

                /* To poll the status of the printer Escpos */
                byte[] commands = concatBuffers(printBuffer);
                writeBytes(commands.length, commands);

                while (true) {
                    secondStatus = getStatus();
                    if (secondStatus.offline) {
                        throw new PrinterException("Printer is offline", 0);
                    }

                    try {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                    // getStatus runs readStatusPacket, which may already have drained this
                    // response from the stream into pendingResponse. That stored copy is used
                    // first so the reply is not lost.
                    if (null != pendingResponse) {
                        response = pendingResponse;
                        readResponseLength = pendingResponse.length;
                    }
                    else {
                        readResponseLength = readBytes(response.length, response);
                    }

                    // Shorter reads are ignored and the loop simply polls again.
                    if (8 <= readResponseLength) {
                        final int res = CursorUtils.parseResponseCode(response);
                        // Cleared right after parsing so the same packet is not handled twice.
                        pendingResponse = null;

                        // A code of 0 ends the wait. Any other code sends the 6-byte command again
                        // so the printer reports once more.
                        if (0 == res) {
                            break;
                        }
                        else {
                            writeBytes(6, new byte[]{});
                        }
                    }
                    if ((System.currentTimeMillis() - startTime) > timeout) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }
            }

            /* Reset status values and ready to receive status */
            writeBytes(6, new byte[]{});

            // Returns the last status read inside the loop. The first status is only used for the
            // checks made before printing.
            return secondStatus;
        }
        catch (TimeoutException e) {
            // The TimeoutExceptions thrown inside both polling loops reach the caller as
            // PrinterException.
            throw new PrinterException(e.getMessage(), 0);
        }
    }


    /**
     * Concatenate byte buffers
     * @param n Buffers to join
     */
    public static byte[] concatBuffers(final ArrayList<byte[]> n) {
        // First sums the lengths, then copies each buffer after the previous one. For example,
        // buffers of 2 and 3 bytes give a 5-byte array with copies at offsets 0 and 2. An empty
        // list gives an empty array.
        int size = 0;
        for (int i = 0; i < n.size(); i++) {
            size = size + n.get(i).length;
        }

        byte[] ret = new byte[size];
        int offset = 0;

        for (int j = 0; j < n.size(); j++) {
            System.arraycopy(n.get(j), 0, ret, offset, n.get(j).length);
            offset += n.get(j).length;
        }
        return ret;
    }


    /**
     * Close connection
     */
    @Override
    public final void closeConnection() throws PrinterException {
        // Closes both streams before the socket, then waits 500 ms before marking the connection
        // closed.
        try {
            outputStream.close();
            inputStream.close();
            socket.close();
            Thread.sleep(500);
            socket = null;
        }
        catch (final InterruptedException e) {
        }
        catch (final IOException e) {
            // Even when closing fails, the socket is cleared so the next connect() builds a new
            // one.
            socket = null;
            throw new PrinterException(e.getMessage(), 0);
        }
    }


    /**
     * Poll Status
     */
    @Override
    public final PrinterStatus pollStatus() throws PrinterException {
        // Writes the poll command and the 6-byte command, then waits for the protocol's completion
        // signal within a computed timeout.
        try {
            /* Poll buffer */
            byte[] pollBuffer = "StarLine" == protocol ? new byte[]{0x17} :
                    "ESCPOS" == protocol ? new byte[]{} :
                            null;
            writeBytes(pollBuffer.length, pollBuffer);

            writeBytes(6, new byte[]{});

            /* Set the waiting time */
            int timeout = timeoutMillis > 10000 ? timeoutMillis : 10000;
            // For example, printWidth 80 gives 83000 ms, which replaces 10000. When printWidth is
            // -1 the product is 2000, so the timeout is unchanged.
            timeout = (printWidth + 3) * 1000 > timeout ? (printWidth + 3) * 1000 : timeout;
            long startTime = System.currentTimeMillis();

            /* Get the first status */
            getStatus();

            /* Poll the status of the printer for Star Line mode */
            if ("StarLine" == protocol) {

                do {
                    final PrinterStatus status = getStatus();
                    // Unlike the ESC/POS branch, an offline StarLine printer is returned as a
                    // status rather than thrown.
                    if (status.offline) return status;
                    // A printCounter of 2 means done here, whereas printAndWaitStatus waits for 1.
                    if (status.printCounter == 0x02) {
                        return status;
                    }
                    else {
                        try {
                            Thread.sleep(200);
                        }
                        catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                while ((System.currentTimeMillis() - startTime) <= timeout);

                throw new TimeoutException("There was no response of the printer within the timeout period.");

            }
            else {

                byte[] empty = new byte[]{};
                byte[] response = new byte[10];
                int readResponseLength;

                // The ESC/POS branch sends the 6-byte command a second time before it starts
                // polling.
                writeBytes(6, empty);

                do {
                    final PrinterStatus status = getStatus();
                    if (status.offline) {
                        throw new PrinterException("Printer is offline", 0);
                    }

                    try {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Same pendingResponse hand-off as in printAndWaitStatus, because getStatus
                    // may already have consumed the reply.
                    if (null != pendingResponse) {
                        response = pendingResponse;
                        readResponseLength = pendingResponse.length;
                    }
                    else {
                        readResponseLength = readBytes(response.length, response);
                    }

                    if (8 <= readResponseLength) {
                        final int res = CursorUtils.parseResponseCode(response);
                        pendingResponse = null;
                        // A code of 1 ends the wait here. Other codes resend the command and keep
                        // polling.
                        if (1 == res) {
                            return status;
                        }
                        else {
                            writeBytes(6, empty);
                        }
                    }
                }
                while ((System.currentTimeMillis() - startTime) <= timeout);
                throw new TimeoutException("There was no response of the printer within the timeout period.");
            }
        }
        catch (final TimeoutException e) {
            // An exception thrown from this catch is not caught by the catch clause below it.
            // Timeouts therefore go to the caller without being logged.
            throw new PrinterException(e.getMessage(), 0);
        }
        catch (final PrinterException e) {
            Checks.logError("can not write to printer");
            throw e;
        }
    }


    /**
     * Set short timeout
     */
    @Override
    public final void setShortTimeout() {
        // pollStatus raises any value under 10000 to 10000, so there 3000 still means 10 s.
        timeoutMillis = 3000;
    }


    /**
     * Write printer with bytes
     * @param length Length of bytes
     * @param b Data bytes
     */
    @Override
    public final void writeBytes(int length, byte[] b) throws PrinterException {

        // Connects if needed, writes the first length bytes of b in chunks of at most 1024, and
        // optionally flushes.
        try {
            connect();
            final int FLUSH_STEP = 1024;
            // Only writes longer than 1024 bytes are chunked. For length 2500 the chunks are 1024,
            // 1024 and 452. For length 2048 the chunks are two of 1024, after which sendLenght
            // becomes 0 and the loop exits.
            if (FLUSH_STEP < length) {
                int sendLenght = FLUSH_STEP;
                int offset = 0;

                while (offset < length) {
                    outputStream.write(b, offset, sendLenght);
                    offset += sendLenght;
                    int remainingLength = length - offset;
                    if (FLUSH_STEP > remainingLength) {
                        sendLenght = remainingLength;
                    }
                    try {
                        Thread.sleep(0);
                    }
                    catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // The length argument, not b.length, sets how many bytes are written.
                outputStream.write(b, 0, length);
            }
            if (flushAfterWrite) {
                outputStream.flush();
            }
        }
        catch(IOException e) {
            Checks.logError("failed to write");
            // Clearing the socket makes the next read or write reconnect instead of reusing the
            // broken stream.
            socket = null;
            throw new PrinterException(e.getMessage(), 0);
        }
    }


    /**
     * Find a paired printer by its address prefix
     */
    public final void findBluetoothPrinter() {
        // Takes the first bonded device, in the set's iteration order, whose address starts with
        // keyAddress. That device's address becomes deviceName.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set pairedDevices = bluetoothAdapter.getBondedDevices();
        // The array is sized from a second toArray call on the same set.
        BluetoothDevice[] btDevices = (BluetoothDevice[])pairedDevices.toArray(new BluetoothDevice[pairedDevices.toArray().length]);

        int btDeviceMax = btDevices.length;

        for (int i = 0; i < btDeviceMax; i++) {
            BluetoothDevice device = (BluetoothDevice)btDevices[i];
            String btAddress = device.getAddress();
            String keyAddress = "";
            if (btAddress.startsWith(keyAddress)) {
                deviceName = "BT:".concat(btAddress);
                return;
            }
        }
        // When nothing matches, the error is only logged and deviceName keeps its previous value.
        Checks.logError("Cannot find bluetooth printer");
    }


    /**
     * Check firmware
     */
    public final void checkFirmware () throws PrinterException {
        // Reads the model and version first, because the DIP-switch query depends on both values.
        try {
            readModelAndVersion();

            if (modelName.equals("")) {
                try {
                    // Parses at most the first three characters. "2.15" becomes 2.1 and triggers
                    // readDipSwitch, while "1.9b" becomes 1.9 and does not. A non-numeric or empty
                    // version throws NumberFormatException, which is rethrown as PrinterException.
                    float firmwareVersionF = Float.parseFloat(firmwareVersion.substring(0, Math.min(3, firmwareVersion.length())));

                    if (2.0F <= firmwareVersionF) {
                        readDipSwitch();
                    }
                }
                catch (NumberFormatException e) {
                    throw new PrinterException(e.getMessage(), 0);
                }
            }


        }
        catch (PrinterException e) {
            throw new PrinterException(e.getMessage(), 0);
        }
    }


    /**
     * Connect printer with bluetooth
     */
    @SneakyThrows
    public final void connect() {

        // Does nothing while socket is non-null. Otherwise it parses the options, finds the
        // device, and opens the socket and streams within a 10 s retry window.
        String bluetoothId = connectionString;
        if (null == this.socket){
            try {

                // Options are everything after the first ';'. For example, "name;opts" yields
                // "opts". Without a ';' the field defaults are kept.
                if (bluetoothId.contains(";")) {
                    String printerOptionString;

                    int index = bluetoothId.indexOf(';');
                    printerOptionString = bluetoothId.substring(index + 1);

                    if (printerOptionString.contains("")) flushAfterWrite = true;
                    if (printerOptionString.contains("")) secure = true;
                    // protocol is reassigned on every reconnect where options exist, so it always
                    // follows the connection string.
                    protocol = printerOptionString.contains("") ? "ESCPOS" : "StarLine";
                    if (printerOptionString.contains("")) retryOnFailure = true;
                    if (printerOptionString.contains("")) printWidth = parseNumber(printerOptionString);
                }

                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                /* Check target device of Android */
                if (null == adapter)  throw new PrinterException("No bluetooth adapter found");

                // Each failed attempt is followed by a timeout check and a 500 ms pause before the
                // next attempt.
                long startTime = System.currentTimeMillis();
                final int timeout = 10000;
                do {
                    String errorCode;
                    String errorMessage;
                    try {
                        // With retries on, adapter problems are thrown as Amount, which is caught
                        // below and retried. Without retries, the PrinterException leaves the loop
                        // at once.
                        if (retryOnFailure) {
                            if (adapter.getState() != BluetoothAdapter.STATE_ON)
                                throw new Amount("Adapter failed: code 001");

                            if (!adapter.isEnabled()) throw new Amount("Adapter failed: code 002");
                        }
                        else {
                            if(adapter.getState() != BluetoothAdapter.STATE_ON)
                                throw new PrinterException("bluetooth adapter is off");
                        }

                        BluetoothDevice device = null;
                        // Only the prefix is present, so an address is looked up among the paired
                        // devices first.
                        if (deviceName.length() == 3) {
                            findBluetoothPrinter();
                        }
                        Set pairedDevices = adapter.getBondedDevices();
                        BluetoothDevice[] btDevices = (BluetoothDevice[])pairedDevices.toArray(new BluetoothDevice[pairedDevices.toArray().length]);
                        int n;
                        // Matches first by device name against deviceName without its "BT:"
                        // prefix.
                        for(n = 0; n < btDevices.length; ++n) {
                            if (btDevices[n].getName().equals(deviceName.substring(0+3)) &&
                                    btDevices[n].getAddress().startsWith("")) {
                                device = btDevices[n];
                                break;
                            }
                        }
                        if (device == null) {
                            // Falls back to matching by address, but only when the text is a valid
                            // address. checkBluetoothAddress requires the uppercase
                            // colon-separated form.
                            if (BluetoothAdapter.checkBluetoothAddress(deviceName.substring(0+3))) {
                                for(n = 0; n < btDevices.length; ++n) {
                                    if (btDevices[n].getAddress().equals(deviceName.substring(0+3)) &&
                                            btDevices[n].getAddress().startsWith("")) {
                                        device = btDevices[n];
                                        break;
                                    }
                                }
                            }
                        }

                        if (device == null) {
                            throw new PrinterException("Cannot find printer");
                        }
                        if (secure) {
                            this.socket = device.createRfcommSocketToServiceRecord(UUID.fromString(""));
                        }
                        else {
                            // The insecure factory is looked up by reflection. A missing method
                            // becomes NoSuchMethodException, which is mapped to the version
                            // message below.
                            this.socket = (BluetoothSocket) device.getClass()
                                    .getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class)
                                    .invoke(device, UUID.fromString(""));
                        }
                        // Android advises cancelling discovery before connecting, because an
                        // active discovery slows connections.
                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }
                        /* Connect to printer */
                        this.socket.connect();
                        Thread.sleep(100);
                        this.outputStream = this.socket.getOutputStream();
                        this.inputStream = this.socket.getInputStream();
                        // The streams are assigned only after a successful connect, then the retry
                        // loop is left.
                        break;
                    }
                    catch (final Amount e) {
                        // The error text is kept for the timeout message if no later attempt
                        // succeeds.
                        errorCode = Amount.class.toString();
                        errorMessage = e.getMessage();
                    }
                    catch (final IOException e) {
                        /* Without retries the error is handled by the outer handler */
                        if (!retryOnFailure) throw e;
                        // With retries, a failed socket is closed and all three fields are cleared
                        // so the next attempt starts fresh.
                        errorCode = e.getClass().toString();
                        errorMessage = e.getMessage();
                        if (null != this.socket) this.socket.close();
                        this.socket = null;
                        this.outputStream = null;
                        this.inputStream = null;
                    }
                    // Checked only after a failure. The message includes the class and text of the
                    // last error.
                    if ((System.currentTimeMillis() - startTime) > timeout) {
                        throw new PrinterException("Failed to connect port within the timeout period." + errorCode + " : " + errorMessage);
                    }
                    Thread.sleep(500);
                } while (true);
            }
            catch (PrinterException e) {
                throw e;
            }
            catch (final IOException e) {
                // The catch clauses for the remaining exception types below also clear socket
                // before rethrowing as PrinterException, so a later call can try again.
                this.socket = null;
                e.printStackTrace();
                throw new PrinterException(e.getMessage());
            }
            catch (final SecurityException e) {
                this.socket = null;
                throw new PrinterException(e.getMessage());
            }
            catch (final NoSuchMethodException e) {
                this.socket = null;
                throw new PrinterException("Need android version 3.1 to use unsecure method");
            }
            catch (final IllegalArgumentException e) {
                this.socket = null;
                throw new PrinterException(e.getMessage());
            }
            catch (final IllegalAccessException e) {
                this.socket = null;
                throw new PrinterException(e.getMessage());
            }
            catch (final InvocationTargetException e) {
                this.socket = null;
                throw new PrinterException(e.getMessage());
            }
            catch (final InterruptedException e) {
            }
        }
    }


    /**
     * Read a status packet
     */
    public final PrinterStatus readStatusPacket() throws PrinterException {
        // Waits 100 ms, reads one packet into a new PrinterStatus, and may reduce that packet to a
        // single status byte.
        int bytesRead;
        PrinterStatus status = new PrinterStatus();

        try {
            Thread.sleep(100);
        }
        catch (final InterruptedException e) { }

        bytesRead = readBytes(status.rawData.length, status.rawData);
        status.rawLength = bytesRead;
        // Packets shorter than 8 bytes are returned unchanged.
        if(bytesRead >= 8) {

            /* Save extra response for normal status */
            for(int i = 0; i < status.rawLength ; i++) {
                // Any escape byte causes the whole array to be stored in pendingResponse. rawData
                // is later replaced rather than changed, so the stored array keeps the full
                // packet.
                if (0x1B==status.rawData[i]) {
                    pendingResponse = status.rawData;
                    break;
                }
            }
            if (status.rawLength > 8) {
                // Skips each escape-led block of 8 bytes (i + 7, then ++) and keeps the first
                // other byte with both bits 0x02 and 0x10 set. For example, [0x1B, seven bytes,
                // 0x16] with length 9 jumps to index 8, where 0x16 & 0x12 == 0x12, leaving rawData
                // [0x16] and rawLength 1.
                for (int i = 0; i < status.rawLength; i++) {
                    if (0x1B == status.rawData[i]) {
                        i = i + 7;
                    }
                    else if (0x12 == (0x12 & status.rawData[i])) {
                        byte[] buffer = new byte[] {status.rawData[i]};
                        status.rawData = buffer;
                        status.rawLength = 1;
                        break;
                    }
                }
            }
        }

        return status;
    }


    /**
     * Read bytes
     * @param length Length of the bytes
     * @param buffer The bytes
     */
    public final int readBytes(final int length, byte[] buffer) throws PrinterException {
        // Never blocks on an empty stream: it returns 0 unless available() reports data. End of
        // stream (-1) is also turned into 0.
        int readBytes = 0;
        try {
            connect(); // make sure we are connected
            if (inputStream.available() != 0) {
                readBytes = inputStream.read(buffer, 0, length);
                if (readBytes == -1) {
                    readBytes = 0;
                }
            }
        }
        catch (IOException e) {
            // Read errors are only logged and 0 is returned, which callers treat as no data yet.
            Checks.logError("Failed to read");
        }
        return readBytes;
    }


    /**
     * Set printer model and version name
     */
    public final void readModelAndVersion() throws PrinterException {
        // Sends the query, waits up to 10 s for a reply, extracts the text between a 4-byte prefix
        // and a 0x0A 0x00 terminator, and splits it into model and version.
        try {
            final byte[] buffer = new byte[]{};
            writeBytes(5, buffer);
        }
        catch (final PrinterException e) {
            throw new PrinterException(e.getMessage(), 0);
        }

        long startTime = System.currentTimeMillis();
        byte[] response = new byte[100];

        int responseLength;

        try {
            // readBytes returns 0 while nothing is available, so this repeats until some bytes
            // arrive or 10000 ms pass.
            while ((responseLength = readBytes(response.length, response)) == 0) {
                if ((System.currentTimeMillis() - startTime) > 10000) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }
        }
        catch (final TimeoutException e) {
            throw new PrinterException(e.getMessage(), 0);
        }
        catch (final PrinterException e) {
            throw new PrinterException(e.getMessage(), 0);
        }

        // Copies only the received bytes so the searches below never read past the reply.
        byte[] b = new byte[responseLength];
        System.arraycopy(response, 0, b, 0, responseLength);

        byte preCode[] = new byte[]{};
        int preCodeSize = 4;

        byte postCode[] = new byte[]{0x0A, 0x00};
        int postCodeSize = postCode.length;

        int preStartIndex = -1;
        int preEndIndex;
        int postStartIndex = -1;
        byte[] array;

        // The bound keeps each 4-byte window inside the reply.
        for (int i = 0; i < responseLength - (preCodeSize - 1); i++) {
            array = new byte[preCodeSize];
            System.arraycopy(b, i, array, 0, preCodeSize);

            if (Arrays.equals(array, preCode)) {
                preStartIndex = i;
                break;
            }
        }
        preEndIndex = preStartIndex + preCodeSize;

        // The terminator is searched only after the prefix, so one inside the prefix is never
        // matched.
        for (int i = preEndIndex; i < responseLength - (postCodeSize - 1); i++) {
            array = new byte[postCodeSize];
            System.arraycopy(b, i, array, 0, postCodeSize);

            if (Arrays.equals(array, postCode)) {
                postStartIndex = i;
                break;
            }
        }

        byte[] x = null;

        // If either marker is missing, nothing is parsed and the current fields are kept.
        if (0 > preStartIndex || 0 > postStartIndex) {
            x = null;
        }
        else {
            // The payload lies between the prefix end and the terminator. For example, a prefix at
            // 2 and a terminator at 12 give 12 - 2 - 4 = 6 bytes, copied from index 6.
            int length = postStartIndex - preStartIndex - preCodeSize;
            array = new byte[length];
            System.arraycopy(b, preEndIndex, array, 0, array.length);
            x = array;
        }

        if (null != x) {
            HashMap map = new HashMap();
            map.put("MODEL_NAME", "");
            map.put("FW_VERSION", "");

            String d = "";

            try {
                d = new String(x, "UTF-8");
            }
            catch (final UnsupportedEncodingException e) {
                map.put("MODEL_NAME", "");
                map.put("FW_VERSION", "");
            }

            // Without the separator, the text is read either as a coded model with a version that
            // follows, or as a model name with no version.
            if (-1 == d.indexOf("")){
                if (d.startsWith("")) {

                    map.put("MODEL_NAME", "");

                    if (d.startsWith("",0+2) ||
                            d.startsWith("",0+2) ||
                            d.startsWith("",0+2)) {
                        map.put("FW_VERSION", d.substring(0 + 4));
                    }
                    else {
                        map.put("FW_VERSION", d.substring(0 + 2));
                    }
                }
                else {
                    map.put("MODEL_NAME", d);
                    map.put("FW_VERSION", "");
                }
            }
            else {
                // With the separator, the model is the text before it and the version starts three
                // characters after its index.
                int k = d.indexOf("");
                map.put("MODEL_NAME", d.substring(0, k));
                map.put("FW_VERSION", d.substring(k + 3));
            }

            // Both fields change only when a payload was found. Otherwise the failure is logged
            // and the previous values stay.
            modelName = (String)map.get("MODEL_NAME");
            firmwareVersion = (String)map.get("FW_VERSION");
        }
        else {
            Checks.logError("Failed to parse model and version");
        }
    }


    /**
     * Write Status request command and read response
     */
    public final PrinterStatus getStatus() throws PrinterException {
        // StarLine uses one request and parses replies of at least 7 bytes. ESC/POS sends three
        // requests, each parsed for one aspect, and merges them into the last one.
        try {
            connect();

            if ("StarLine" == protocol) {
                writeBytes(9, new byte[]{});

                PrinterStatus status = new PrinterStatus();
                // Gives the printer 100 ms to answer before the non-blocking read.
                Thread.sleep(100);

                status.rawLength = readBytes(status.rawData.length, status.rawData);
                if (status.rawLength >= 7) CursorUtils.parseStarStatus(status);

                return status;
            }
            else if ("ESCPOS" == protocol) {
                writeBytes(9, new byte[]{});

                PrinterStatus status = readStatusPacket();
                boolean coverOpen = false;
                if (1 <= status.rawLength) {
                    // The first reply supplies only the cover flag, which is carried forward to
                    // the merge below.
                    CursorUtils.parseEscPosStatus(status, "CoverOpen");
                    coverOpen = status.coverOpen;
                }

                try {
                    Thread.sleep(100);
                }
                catch (final InterruptedException e) { }

                writeBytes(9, new byte[]{});

                PrinterStatus statusNextOne = readStatusPacket();
                boolean paperEmpty = false;
                if (1 <= statusNextOne.rawLength) {
                    CursorUtils.parseEscPosStatus(statusNextOne, "PaperEmpty");
                    paperEmpty = statusNextOne.paperEmpty;

                    // The second reply supplies the paper-empty flag. The earlier cover flag is
                    // copied onto it as well.
                    if (coverOpen) statusNextOne.coverOpen = true;
                }

                try {
                    Thread.sleep(100);
                }
                catch (final InterruptedException e) { }

                writeBytes(9, new byte[]{});

                PrinterStatus statusLastOne = readStatusPacket();
                if (1 <= statusLastOne.rawLength) {
                    CursorUtils.parseEscPosStatus(statusLastOne, "Online/CashDrawer");
                    // The four branches reproduce the two earlier flags exactly: each combination
                    // of coverOpen and paperEmpty ends up on statusLastOne unchanged. The merge
                    // runs only when the last reply had at least one byte.
                    if (coverOpen && paperEmpty) {
                        statusLastOne.coverOpen = true;
                        statusLastOne.paperEmpty = true;
                    }
                    else if (coverOpen || !paperEmpty) {
                        if (coverOpen && !paperEmpty) statusLastOne.coverOpen = true;
                        else statusLastOne.coverOpen = false;

                        statusLastOne.paperEmpty = false;
                    }
                    else {
                        statusLastOne.coverOpen = false;
                        statusLastOne.paperEmpty = true;
                    }
                }

                return statusLastOne;
            }
        }
        catch(InterruptedException e) {
            Checks.logError("unable to read status");
        } catch (PrinterException e) {
            Checks.logError("unable to read status");
            throw e;
        }
        // Reached when a sleep is interrupted or when protocol matches neither literal. Callers
        // then receive null.
        return null;
    }


    /**
     * Get timeout value from DIP switch1
     */
    public final void readDipSwitch () throws PrinterException {
        // Sends the 6-byte query, collects at least 7 bytes within 10 s, and searches for a 7-byte
        // reply frame whose fifth byte holds the setting.
        try {
            final byte[] buffer = new byte[]{};
            writeBytes(6, buffer);
        }
        catch (final PrinterException e) {
            throw new PrinterException(e.getMessage(), 0);
        }

        long startTime = System.currentTimeMillis();
        final int RECV_BUF_SIZE = 100;
        final int MIN_RECV_LEN = 7;
        int bytesRead;
        int offset;
        byte[] recvBuf = new byte[RECV_BUF_SIZE];
        byte[] response;

        try {
            offset = 0;

            while (true) {
                if (inputStream.available() > 0) {
                    // Appends at the current offset, so partial replies across several reads add
                    // up in recvBuf.
                    bytesRead = inputStream.read(recvBuf, offset, RECV_BUF_SIZE - offset);
                    // The total so far is offset + bytesRead. Reading stops as soon as it reaches
                    // 7.
                    if (offset + bytesRead >= MIN_RECV_LEN) {
                        break;
                    }
                    else {
                        offset = offset + bytesRead;
                    }
                }

                if ((System.currentTimeMillis() - startTime) > 10000) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }

                try {
                    Thread.sleep(100);
                }
                catch (final InterruptedException e) {
                }
            }
        }
        catch (final IOException e) {
            throw new PrinterException(e.getMessage(), 0);
        }
        catch (final TimeoutException e) {
            throw new PrinterException(e.getMessage(), 0);
        }

        // The bound i <= total - 7 keeps i + 6 inside the data. With exactly 7 bytes, only i = 0
        // is tested.
        for (int i = 0; i <= offset + bytesRead - MIN_RECV_LEN; i++) {
            if (recvBuf[i] == 0x1b &&
                    recvBuf[i + 1] == 0x23 && // '#'
                    recvBuf[i + 2] == 0x2c &&
                    recvBuf[i + 3] == 0x31 &&
                    recvBuf[i + 5] == 0x0A &&
                    recvBuf[i + 6] == 0x00) {
                byte timeoutByte = recvBuf[i + 4];

                response = new byte[] {timeoutByte};

                int timeoutMillis = CursorUtils.parseDipSwitchTimeout(response);

                // A parsed value of 0 leaves timeoutMillis as it was.
                if (0 != timeoutMillis) {
                    this.timeoutMillis = timeoutMillis;
                }

                return;
            }
        }

        // Only logged: the timeout keeps its previous value when no frame matches.
        Checks.logError("Failed to parse dip-switch1 condition.");
    }


    /**
     * Parse input number string
     */
    public static int parseNumber(String key) {
        // Works in two stages. The first regex picks a substring of the options, then the first
        // run of digits in it is parsed.
        String stringNumber = "";
        String temporaryString = "";
        int number = -1;

        Pattern pattern = (Pattern)Pattern.compile("");
        Matcher matcher = pattern.matcher(key);

        if (matcher.find()) {
            stringNumber = matcher.group();
        }

        pattern = (Pattern)Pattern.compile("[0-9]+");
        matcher = pattern.matcher(stringNumber);

        if (matcher.find()) {
            temporaryString = matcher.group();
            number = Integer.parseInt(temporaryString);
            // Values above 255 fall through to -1, as does a missing digit run. For example, "80"
            // yields 80 and "300" yields -1. A digit run too long for int makes parseInt throw
            // NumberFormatException.
            if (255 >= number) return number;
        }

        number = -1;

        return number;
    }
}
