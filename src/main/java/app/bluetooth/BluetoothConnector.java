package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.print.PrinterSession;

/**
 * Opens the RFCOMM socket to a Bluetooth printer.
 */
public final class BluetoothConnector {

    /** A running discovery scan slows connecting, so it is stopped first. */
    public static void prepare() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Tries the secure, insecure and channel-1 sockets in turn; returns the last socket tried,
     * connected or not, or null when none could be created.
     */
    public static BluetoothSocket openSocket(BluetoothDevice device) {
        PrinterSession session = new PrinterSession(device);
        try {
            session.connectSocket();
        } catch (Exception e) {
            // The caller sees an unconnected socket and reports it.
        }
        return (BluetoothSocket) session.secondary;
    }
}
