/*
 * A PrinterIoException subtype that only passes its message upward.
 */
package app.compound;

public final class ResponseException extends PrinterIoException
    {
    public ResponseException(String message)
      {
      super(message);
      }
    }
