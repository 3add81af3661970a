/*
 * Mutable holder for one printer reply: success and fiscal flags, command code, payload bytes,
 * error codes and status exception.
 */
package printer.protocol;

import java.util.HashSet;

public final class PrinterResponse {

    public boolean success;
    public boolean fiscal;
    public byte commandCode;
    public byte[] data;
    public HashSet<PrinterErrorCode> errorCodes;
    public PrinterStatusException exception;
}
