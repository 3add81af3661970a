package transport;

import app.compound.PrinterIoException;

/** The USB device could not be reached, was busy, or gave no usable reply in time. */
public class DeviceException extends PrinterIoException {
    public DeviceException(String message) {
        super(message);
    }
}
