package fiscal.rs;

import app.bill.layout.PrintHelper;
import app.receiver.FiscalException;
import app.receiver.UsbTransport;
import binary.BinaryCodec;
import java.nio.charset.Charset;
import printer.protocol.PrinterException;
import printer.protocol.PrinterResponse;
import transport.DeviceException;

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

    // Throws the printer's own status error, if the reply carries one.
    public static void k(PrinterResponse response) throws PrinterException {
        if (response.exception != null) {
            throw response.exception;
        }
    }

    // first: the reply's status codes; second: its data as text, or null when it has none.
    public static PrintHelper f(PrinterResponse response) {
        String text = response.data == null || response.data.length == 0 ? null
                : new String(response.data, Charset.forName("windows-1250"));
        return new PrintHelper(0, response.errorCodes, text);
    }

    // The printer's status: frame 74 with no data.
    public PrintHelper c() throws PrinterException, FiscalException {
        BinaryCodec.reset();
        try {
            PrinterResponse response = ((UsbTransport) c).transferWithPermission(BinaryCodec.frame((byte) 74, null));
            k(response);
            return f(response);
        } catch (DeviceException e) {
            throw new FiscalException(e.getMessage());
        }
    }
}
