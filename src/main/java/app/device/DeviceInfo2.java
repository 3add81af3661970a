/*
 * Queries a printer over the inherited protocol and derives the device identity from its reply.
 * readDeviceInfo sends command 90 with argument "1", splits the reply on commas and spaces, stores
 * eight fields under named keys, and sets modelCode and modelType from substrings of the device
 * name. parseFiscalReceipt and parsePaymentCode send commands 56 and 53 and split the first
 * comma-separated field of each reply into local key and value slots.
 */
package app.device;

import androidx.room.SelectionState;

import java.io.IOException;

import app.error.ByteArrayException;
import app.error.PrinterProtocol;

public final class DeviceInfo2 extends PrinterProtocol {

    /**
     * Set by readDeviceInfo from the first reply token; the tolerated-error path returns before
     * touching it, so it keeps its previous value, null at first.
     */
    public String deviceName;

    /**
     * Both are -1 when the model is unknown or the device reported a tolerated error, and
     * modelType is 2 for names containing "FMP" or "DP".
     */
    public int modelType;
    public int modelCode;

    public final void readDeviceInfo() throws IOException {
        SelectionState info = new SelectionState(8, 4);
        String response = null;
        try {
            response = sendCommand(90, "1");
        } catch (ByteArrayException exception) {
            // Either of the two low status bits marks a tolerated error; the model stays unknown.
            if ((exception.data[0] & 3) > 0) {
                modelCode = -1;
                modelType = -1;
                return;
            } else {
                throw exception;
            }
        } catch (IOException exception) {
            // Any other I/O failure drops the connection before rethrowing, so callers must
            // reconnect before sending the next command.
            disconnect();
            throw exception;
        }
        // Eight tokens are read by index, so a reply that splits into fewer throws
        // ArrayIndexOutOfBoundsException.
        String[] tokens = split(response, new String[]{",", " "});
        info.put("DeviceName", tokens[0]);
        info.put("FwRev", tokens[1]);
        info.put("FwDate", tokens[2]);
        info.put("FwTime", tokens[3]);
        info.put("Chk", tokens[4]);
        info.put("Sw", tokens[5]);
        info.put("Serial", tokens[6]);
        info.put("FM", tokens[7]);
        // Defaults are set before matching, so a name with neither marker ends with -1 and -1.
        modelCode = -1;
        modelType = -1;
        this.deviceName = info.get("DeviceName");
        info.get("Serial");
        if (deviceName.contains("FMP")) {
            modelCode = 200001;
            modelType = 2;
        }
        // Checked after the "FMP" test, so a name containing both, such as "FMP-DP", ends with
        // modelCode 100002.
        if (deviceName.contains("DP")) {
            modelCode = 100002;
            modelType = 2;
        }
    }
    public final void parseFiscalReceipt() throws IOException {
        String response = sendCommand(56, "");
        String[] parts = split(response, new String[]{","});
        String[] keys = new String[2];
        String[] values = new String[2];
        // Only the first comma-separated field of the reply is used.
        String fiscalData = parts[0];
        // number of filled entries in keys/values
        int size = 0;
        boolean found = false;
        if (size != keys.length) {
            for (int i = 0; i < size; i++) {
                if (keys[i].equals("fiscalReceipt")) {
                    keys[i] = "fiscalReceipt";
                    values[i] = fiscalData;
                    found = true;
                    break;
                }
            }
            if (!found) {
                keys[size] = "fiscalReceipt";
                values[size] = fiscalData;
            }
        }
    }
    public final void parsePaymentCode() throws IOException {
        String response = sendCommand(53, "");
        String[] parts = split(response, new String[]{","});
        String[] keys = new String[2];
        String[] values = new String[2];
        // number of filled entries in keys/values
        int size = 0;
        boolean found = false;
        String paymentCode = parts[0];
        // The first character becomes the payment code and the rest the amount; for example
        // "3150.00" gives "3" and "150.00". An empty first field throws
        // StringIndexOutOfBoundsException.
        paymentCode = paymentCode.substring(0, 1);
        if (size != keys.length) {
            for (int i = 0; i < size; i++) {
                if (keys[i].equals("paidCode")) {
                    keys[i] = "paidCode";
                    values[i] = paymentCode;
                    found = true;
                    break;
                }
            }
            if (!found) {
                keys[size] = "paidCode";
                values[size] = paymentCode;
                size++;
            }
        }
        String remaining = parts[0].substring(1);
        if (size != keys.length) {
            found = false;
            for (int i = 0; i < size; i++) {
                if (keys[i].equals("outputAmount")) {
                    keys[i] = "outputAmount";
                    values[i] = remaining;
                    found = true;
                    break;
                }
            }
            if (!found) {
                keys[size] = "outputAmount";
                values[size] = remaining;
            }
        }
    }
}
