package app.printer.bluetooth;

/** A printer port: the printer's status around a print job, and the bytes sent to it. */
public abstract class PrinterBase {

    /** The status before a job; an offline printer is a PrinterException. */
    public abstract PrinterStatus waitForReady() throws PrinterException;

    /** The status once the printer has printed all it was sent. */
    public abstract PrinterStatus waitForCompletion() throws PrinterException;

    public abstract void setShortTimeout();

    public abstract void writeBytes(int length, byte[] data) throws PrinterException;

    public abstract void close();
}
