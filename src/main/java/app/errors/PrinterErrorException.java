package app.errors;

/**
 * The fiscal printer answered with an error, or a command for it was refused.
 */
public class PrinterErrorException extends Exception {
    public PrinterErrorException(String message) {
        super(message);
    }
}
