package app.bluetooth.core;

/**
 * A print job that could not reach its printer (Bluetooth, USB or network); the message is shown to the user.
 */
public class BluetoothException extends Exception {
    public BluetoothException(String message) {
        super(message);
    }

    public BluetoothException(String message, Throwable cause) {
        super(message, cause);
    }

    public BluetoothException(Throwable cause) {
        super(cause);
    }
}
