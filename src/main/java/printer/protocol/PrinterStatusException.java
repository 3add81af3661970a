/*
 * PrinterException subtype that only forwards its message, letting callers catch it separately.
 */
package printer.protocol;

public final class PrinterStatusException extends PrinterException {

    public PrinterStatusException(String message) {
        super(message);
    }
}
