/*
 * Application exception for obvimex errors, built from a message alone or with a cause it wraps.
 */
package app.fiscal4;

import app.core.AppException;

public final class ObvimexException extends AppException {
   public ObvimexException(String message) {
      super(message);
   }

   public ObvimexException(String message, Throwable cause) {
      super(message, cause);
   }
}
