package command;

import transport.DeviceException;

/** The user did not grant access to the USB device. */
public class PermissionDeniedException extends DeviceException {
    public PermissionDeniedException(String message) {
        super(message);
    }
}
