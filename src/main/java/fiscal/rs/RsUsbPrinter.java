package fiscal.rs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import app.background.ProductSearchTask;
import app.bill.layout.PrintHelper;
import app.codes.ByteCode;
import app.receiver.FiscalException;
import app.receiver.UsbTransport;
import binary.BinaryCodec;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import printer.protocol.PrinterException;
import printer.protocol.PrinterResponse;
import transport.DeviceException;
import ui.TaggedAction;

/**
 * The RS fiscal printer on USB, shared by every type-21 RsPrinterAdapter, with its application,
 * frame codec, USB transport and amount format; instance is the one instance.
 */
public class RsUsbPrinter {
    public static RsUsbPrinter instance;

    public Object application;
    public Object codec;
    public Object transport;
    public Object amountFormat;

    // Throws the printer's own status error, if the reply carries one.
    public static void throwIfError(PrinterResponse response) throws PrinterException {
        if (response.exception != null) {
            throw response.exception;
        }
    }

    // first: the reply's status codes; second: its data as text, or null when it has none.
    public static PrintHelper parseReply(PrinterResponse response) {
        String text = response.data == null || response.data.length == 0 ? null
                : new String(response.data, Charset.forName("windows-1250"));
        return new PrintHelper(0, response.errorCodes, text);
    }

    // The printer's status: frame 74 with no data.
    public PrintHelper readStatus() throws PrinterException, FiscalException {
        BinaryCodec.reset();
        try {
            PrinterResponse response = ((UsbTransport) transport).transferWithPermission(BinaryCodec.frame((byte) 74, null));
            throwIfError(response);
            return parseReply(response);
        } catch (DeviceException e) {
            throw new FiscalException(e.getMessage());
        }
    }

    // Sends one command frame and throws the printer's status error, if the reply carries one.
    public PrinterResponse send(int command, byte[] data) throws PrinterException, FiscalException {
        BinaryCodec.reset();
        try {
            PrinterResponse response = ((UsbTransport) transport).transferWithPermission(BinaryCodec.frame((byte) command, data));
            throwIfError(response);
            return response;
        } catch (DeviceException e) {
            throw new FiscalException(e.getMessage());
        }
    }

    // Cuts the paper: frame 45.
    public void cutPaper() throws PrinterException, FiscalException {
        send(45, null);
    }

    // Finds the USB printer again (with a new transport after clear()) and tells whether it is there.
    public boolean findPrinter() throws FiscalException {
        if (transport == null) {
            transport = UsbTransport.createPrimary((Context) application);
        }
        ((UsbTransport) transport).detectDevice();
        return ((UsbTransport) transport).session != null;
    }

    // The test print: frame 71.
    public void printTestPage() throws PrinterException, FiscalException {
        send(71, null);
    }

    // The customer display: frame 47 writes the upper line, frame 35 the lower one.
    public void showOnDisplay(String firstLine, String secondLine) throws PrinterException, FiscalException {
        if (firstLine != null) {
            send(47, BinaryCodec.argument(0, firstLine));
        }
        send(35, BinaryCodec.argument(0, secondLine));
    }

    // Programs one PLU: frame 107 with P, PLU, tax group byte, price and name.
    public void uploadProduct(ProductSearchTask product) throws PrinterException, FiscalException {
        byte[] data = concat(BinaryCodec.argument(0, "P"), BinaryCodec.argument(1, String.valueOf(product.mode)));
        data = concat(data, new byte[] {9, ((ByteCode) product.wrapper).code});
        data = concat(data, BinaryCodec.argument(3, ((BigDecimal) product.categoryId).toPlainString()));
        send(107, concat(data, BinaryCodec.argument(4, product.searchText)));
    }

    // Reads one PLU (frame 107 with R and the PLU); target stays null when the reply's flag is F.
    public TaggedAction readProduct(int plu) throws PrinterException, FiscalException {
        PrinterResponse response = send(107, concat(BinaryCodec.argument(0, "R"), BinaryCodec.argument(1, String.valueOf(plu))));
        TaggedAction result = new TaggedAction(0);
        String[] fields = new String(response.data, StandardCharsets.ISO_8859_1).split("\t");
        if (fields.length >= 5 && !fields[0].startsWith("F")) {
            ProductSearchTask product = new ProductSearchTask();
            product.mode = Integer.parseInt(fields[1]);
            product.wrapper = ByteCode.codeLookup.get((byte) fields[2].charAt(0));
            product.categoryId = new BigDecimal(fields[3]);
            product.searchText = new String(fields[4].getBytes(StandardCharsets.ISO_8859_1), Charset.forName("windows-1250"));
            result.target = product;
        }
        return result;
    }

    // Loads the logo, at most 256x192 dots: frame 115 with the row and its dots in hex, one row a frame.
    public void loadLogo(Bitmap image) throws PrinterException, FiscalException {
        float scale = Math.min(1f, Math.min(256f / image.getWidth(), 192f / image.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), false);
        for (int y = 0; y < scaled.getHeight(); y++) {
            StringBuilder hex = new StringBuilder();
            for (int x = 0; x < 256; x += 8) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixel = x + bit < scaled.getWidth() ? scaled.getPixel(x + bit, y) : Color.WHITE;
                    boolean dark = Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114 < 128.0;
                    dots = dots << 1 | (dark ? 1 : 0);
                }
                hex.append(String.format("%02X", dots));
            }
            send(115, concat(BinaryCodec.argument(0, String.valueOf(y)), BinaryCodec.argument(1, hex.toString())));
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
