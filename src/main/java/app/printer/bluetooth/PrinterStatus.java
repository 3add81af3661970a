package app.printer.bluetooth;

/** The status bytes a printer answered (rawData, rawLength of them) and what they tell. */
public final class PrinterStatus {
    public byte[] rawData = new byte[64];
    public int rawLength;
    public boolean offline;
    public boolean coverOpen;
    public boolean paperEmpty;
    /** Whether the printer counts printed blocks, and the count (blockCounter) of the last answer. */
    public boolean checkedBlockSupported;
    public int blockCounter;
}
