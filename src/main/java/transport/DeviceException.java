package transport;

/** The USB device could not be reached, was busy, or gave no usable reply in time. */
public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
