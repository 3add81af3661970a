package printer;

/**
 * The configured receipt printer: its interface type (PrinterType), device model (FiscalDevice),
 * address and port as set up, the DataSource that queues and sends the jobs, and whether it is
 * connected.
 */
public final class PrinterServiceHolder {
    public Object printerType;
    public Object fiscalDevice;
    public Object address;
    public Object port;
    public Object connection;
    public boolean connected;
}
