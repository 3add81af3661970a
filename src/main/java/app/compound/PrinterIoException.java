package app.compound;

/**
 * The fiscal printer could not be reached or did not answer over its link.
 */
public class PrinterIoException extends Exception {
    public PrinterIoException(String message) {
        super(message);
    }
}
