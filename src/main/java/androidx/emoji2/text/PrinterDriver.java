package androidx.emoji2.text;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.PrinterCommands;
import app.bluetooth.core.BluetoothException;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.PrinterType;
import app.print.PrinterSession;
import app.print2.BillPdf;
import app.print2.PdfException;
import app.protocol.MessageUtils;

import connection.DataSource;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.print.PrinterContainerService;

import printer.PrinterServiceHolder;

import report.ReportBuilder;

/**
 * Sends reports and receipts to the configured printer. The printer is created from the printer
 * settings (interface type, model, address, port) when there is none yet, and kept in
 * PrinterContainerService.printerConnection. A PDF printer writes the report to a PDF file.
 */
public final class PrinterDriver {
    public final int kind;

    public PrinterDriver(int kind) {
        this.kind = kind;
    }

    /**
     * The printer from the settings. An ESC/POS printer is reached by Bluetooth, USB or the
     * network by its interface type; a network printer's address is "host:port".
     */
    public PrinterServiceHolder createPrinter() throws PdfException {
        PrinterType type = FiscalConfig.getPrinterInterfaceType();
        if (type == null) {
            throw new PdfException(si.a1.blagajna.R.string.error_print_prepare);
        }
        PrinterServiceHolder holder = new PrinterServiceHolder();
        holder.printerType = type;
        holder.fiscalDevice = FiscalConfig.getPrinterType();
        holder.address = java.util.Objects.toString(ConfigStore.getString("printer_address"), ""); // never null: the printer screen compares it
        holder.port = FiscalConfig.getPrinterPort();
        String address = (String) holder.address;
        int source;
        switch (type) {
            case BT:
                source = 1;
                break;
            case USB:
                source = 2;
                break;
            case ETHERNET:
                source = 10;
                address = address + ":" + holder.port;
                break;
            case TERMINAL:
                source = 9;
                break;
            default:
                return holder;
        }
        holder.connection = MessageUtils.createSource(PantheonRAApplication.instance, source, address);
        return holder;
    }

    /** A Bluetooth ESC/POS printer on a connection found by the printer search. */
    public PrinterServiceHolder createBluetoothPrinter(BluetoothConnection bluetoothConnection) throws PdfException {
        PrinterServiceHolder holder = new PrinterServiceHolder();
        holder.printerType = PrinterType.BT;
        holder.fiscalDevice = FiscalConfig.getPrinterType();
        holder.address = bluetoothConnection.address;
        holder.connection = new PrinterSession(bluetoothConnection, new PrinterCommands(new PrinterCommands(1), 2));
        return holder;
    }

    /**
     * Prints the report once: header, body, footer and the fiscal code as a barcode. mode is 1 for
     * plain text (the preview, the journal, a test print) and 2 for a report's own print
     * (Printer2.print); it is no copy count.
     */
    public void print(ReportBuilder report, int mode) throws PdfException {
        PrinterServiceHolder holder = printer();
        if (holder.printerType == PrinterType.PDF) {
            BillPdf pdf = new BillPdf(report.title, report.buffer.toString());
            pdf.setParagraphs(java.util.Arrays.asList(report.noteA, report.noteB)); // drawn as QR codes under the text
            pdf.generate();
            return;
        }
        DataSource source = (DataSource) holder.connection;
        source.finishPrint();
        if (report.header != null) {
            source.printText(report.header + "\n");
        }
        source.printText(report.buffer.toString());
        if (report.footer != null) {
            source.printText(report.footer + "\n");
        }
        if (report.noteA != null) {
            source.printLine(report.width, report.noteA);
        }
        source.printLines(3);
        source.feedPaper();
        send(holder, source);
    }

    /** Prints plain text, as shown in the print preview. */
    public void printText(String text) throws PdfException {
        ReportBuilder report = new ReportBuilder(null);
        report.buffer.append(text);
        print(report, 1);
    }

    /** Opens the cash drawer on the printer. */
    public void openCashDrawer() throws PdfException {
        PrinterServiceHolder holder = printer();
        DataSource source = (DataSource) holder.connection;
        source.finishPrint();
        source.cancelPrint();
        send(holder, source);
    }

    private PrinterServiceHolder printer() throws PdfException {
        PrinterServiceHolder holder = PrinterContainerService.printerConnection;
        if (holder == null) {
            holder = createPrinter();
            PrinterContainerService.printerConnection = holder;
        }
        if (holder.connection == null && holder.printerType != PrinterType.PDF) {
            throw new PdfException(si.a1.blagajna.R.string.error_print_prepare);
        }
        return holder;
    }

    private static void send(PrinterServiceHolder holder, DataSource source) throws PdfException {
        try {
            source.print();
            holder.connected = true;
        } catch (BluetoothException e) {
            holder.connected = false;
            throw new PdfException(e.getMessage(), e);
        }
    }
}
