/*
 * Keeps one Bluetooth link to a remote device, identified by its address, in public fields that
 * callers read directly. connect() first tears down any previous link through close(), then
 * resolves the device through the default adapter and gets a socket from BluetoothConnector. Only
 * a connected socket sets connected and opens outputStream. close() releases the stream and then
 * the socket, and pauses when it released either one. isReady() reports whether device, socket and
 * the connected flag are all present, and closes the link when they are not.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.holder.ErrorReporter;

import logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothConnection {
    public BluetoothDevice device;
    public BluetoothSocket socket;
    public OutputStream outputStream;
    public boolean connected;
    public String address;

    static {
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    public BluetoothConnection() {
        this.socket = null;
        this.outputStream = null;
        this.connected = false;
    }

    public BluetoothConnection(String address) {
        this.socket = null;
        this.outputStream = null;
        this.connected = false;
        this.address = address;
    }

    public final void close() {
        Logger.log("close connection");
        // Set only when a stream or a connected socket was actually closed, so the 500 ms pause is
        // skipped when there was nothing to release.
        boolean needToWaitForBluetoothRadio = false;
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException exc) {
                Logger.log("OutputStream wont close!");
                exc.printStackTrace();
            }

            this.outputStream = null;
            needToWaitForBluetoothRadio = true;
        }

        if (this.socket != null) {
            // An unconnected socket is not closed here, but its reference is still dropped below.
            if (this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException exc) {
                    Logger.log("Socket wont close!");
                }
                needToWaitForBluetoothRadio = true;
            }

            this.socket = null;
        }

        if (needToWaitForBluetoothRadio) {
            try {
                Logger.log("Sleeping to give OS time to free BT radio");
                // Blocks the calling thread. An interrupt is swallowed, and connected is still
                // cleared afterwards.
                Thread.sleep(500L);
            } catch (InterruptedException ex) {
            }
        }

        this.connected = false;
    }

    public final void connect() throws IOException {
        BluetoothConnector.prepare();
        String addr = this.address;
        Logger.log("connect to: " + addr);
        this.close();
        if (this.device == null) {
            this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
        }

        if (this.socket != null && !this.socket.isConnected()) {
            try {
                this.socket.connect();
            } catch (IOException exc) {
                Logger.error("Cannot connect to the existing socket", exc);
                this.socket = null;
            }
        }

        if (this.socket == null) {
            // BluetoothConnector may return a socket that is null or not connected; both cases
            // fall through to the error report below.
            this.socket = BluetoothConnector.openSocket(this.device);
        }


        if (this.socket != null && this.socket.isConnected()) {
            this.connected = true;
            Logger.log("Socket connected: " + (this.socket != null ? this.socket.isConnected() : null));
            Logger.log("Opening OutputStream");
            // getOutputStream can throw IOException, which propagates out of connect after
            // connected has already been set to true.
            this.outputStream = this.socket.getOutputStream();
            return;
        }

        // Failure is reported rather than thrown, so the caller sees connected false and
        // outputStream null.
        ErrorReporter.reportError("Can't connect to Bluetooth device");
    }

    /**
     * Has a side effect: an incomplete state triggers close(), which can sleep for 500 ms.
     */
    public final boolean isReady() {
        if (this.device != null && this.socket != null && this.connected) {
            return true;
        } else {
            this.close();
            return false;
        }
    }
}
