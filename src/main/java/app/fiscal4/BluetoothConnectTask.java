/*
 * Checks that the device has Bluetooth and that it is switched on, prepares BluetoothConnector and
 * opens a socket to connection.address. On success it fills connection.socket, connection.adapter
 * and connection.connected. Any exception, including the three raised here, lands in error instead
 * of escaping run. A thread waiting on lock can then tell the outcome from connection.connected or
 * from error.
 */
package app.fiscal4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.BluetoothConnector;
import app.bluetooth.NoBluetoothException;

import fiscal.rs.RsPrinterAdapter;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The connect task of BluetoothConnection.connect: opens the socket to the fiscal printer at the
 * connection's address and starts its protocol on the socket's streams. A failure goes into error;
 * the lock is signalled when the task ends either way.
 */
public final class BluetoothConnectTask implements Runnable {
    public final BluetoothConnection connection;
    public final BluetoothConnector connector;
    public final AtomicReference error;
    public final Object lock;

    public BluetoothConnectTask(BluetoothConnection connection, BluetoothConnector connector, AtomicReference error, Object lock) {
        this.connection = connection;
        this.connector = connector;
        this.error = error;
        this.lock = lock;
    }

    @Override
    public void run() {
        try {
            // getDefaultAdapter gives null on a device without Bluetooth, so this check must come
            // before any adapter call.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new BluetoothConnectionException("Bluetooth not supported");
            }
            if (!adapter.isEnabled()) {
                throw new BluetoothDeviceException("Bluetooth disabled");
            }
            BluetoothConnector.prepare();
            BluetoothDevice device = adapter.getRemoteDevice(connection.address);
            BluetoothSocket socket = BluetoothConnector.openSocket(device);
            // A null socket and a socket that is not connected are handled alike, as no device at
            // that address.
            if (socket == null || !socket.isConnected()) {
                throw new NoBluetoothException("No Bluetooth device at " + connection.address);
            }
            connection.socket = socket;
            connection.adapter = RsPrinterAdapter.getInstance(socket.getInputStream(), socket.getOutputStream());
            // connected is set last, after socket and adapter, so it is true only once both fields
            // are filled.
            connection.connected = true;
        } catch (Exception e) {
            error.set(e);
        } finally {
            // notifyAll needs the lock's monitor, or it throws IllegalMonitorStateException; doing
            // it in finally wakes waiters on failure as well as success.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
