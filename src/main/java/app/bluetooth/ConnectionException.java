/*
 * A Bluetooth exception for connection failures, built from a message and an optional cause that
 * are passed straight to BluetoothException.
 */
package app.bluetooth;

import app.bluetooth.core.BluetoothException;

public final class ConnectionException extends BluetoothException {

    public ConnectionException(final String message) {
        super(message);
    }

    public ConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
