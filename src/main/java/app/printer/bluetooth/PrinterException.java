package app.printer.bluetooth;

/** A printer port failed or the printer cannot print; code tells the kind (0 general). */
public class PrinterException extends Exception {
    public final int code;

    public PrinterException(String message, int code) {
        super(message);
        this.code = code;
    }
}
