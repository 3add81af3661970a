/*
 * Checked exception whose only state is the message passed to Exception.
 */
package printer.protocol;

public class PrinterException extends Exception {

    public PrinterException(String message) {
        super(message);
    }
}
