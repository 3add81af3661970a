/*
 * Message-only AppException thrown by BluetoothConnection when a given or stored address fails
 * Bluetooth address validation.
 */
package app.fiscal4;

import app.core.AppException;

public final class InvalidAddressException extends AppException {
   public InvalidAddressException(String message) {
      super(message);
   }
}
