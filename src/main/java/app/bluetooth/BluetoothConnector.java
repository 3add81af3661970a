package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.print.PrinterSession;

import java.io.IOException;

/**
 * Opens the RFCOMM socket to a Bluetooth printer.
 */
public final class BluetoothConnector {

    /** Held by the printer detection while it probes a device. */
    public static final Object lock = new Object();

    /** Connects to the device; returns the connection, or null when it is not ready. */
    public static BluetoothConnection fromDevice(BluetoothDevice device) throws IOException {
        BluetoothConnection connection = new BluetoothConnection(device.getAddress());
        connection.device = device;
        connection.connect();
        return connection.isReady() ? connection : null;
    }

    /** The first paired imaging (printer) device that connects, or null. */
    public static BluetoothConnection findDefault() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                BluetoothConnection connection = fromDevice(device);
                if (connection != null) {
                    return connection;
                }
            }
        }
        return null;
    }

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
