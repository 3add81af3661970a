package fiscal.rs;

/**
 * The RS fiscal printer on USB, shared by every type-21 RsPrinterAdapter: a is the application,
 * b the frame codec, c the USB transport and d the amount format; e is the one instance.
 */
public class RsUsbPrinter {
    public static RsUsbPrinter e;

    public Object a;
    public Object b;
    public Object c;
    public Object d;
}
