package app.bluetooth;

import app.core.AppException;

/**
 * The Bluetooth device to connect to can't be found.
 */
public final class NoBluetoothException extends AppException {
    public NoBluetoothException(String message) {
        super(message);
    }
}
