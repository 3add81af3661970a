/*
 * Message-only AppException that BluetoothConnection.connect rethrows as itself when its task
 * records it.
 */
package app.fiscal4;

import app.core.AppException;

public final class BluetoothConnectionException extends AppException {
   public BluetoothConnectionException(String message) {
      super(message);
   }
}
