/*
 * Puts many unrelated roles behind one final class, picked by the int type and the object kept in
 * delegate: fiscal printer work over a USB RsUsbPrinter (type 21), a PrinterSession or a
 * text-command DeviceInfo2, plus a GF(256) polynomial remainder, WS-Addressing SOAP headers, Glide
 * model loaders, a stream-to-file encoder and a view-model factory. Most methods switch on type
 * and cast delegate, so calling one on the wrong kind of adapter throws ClassCastException or does
 * nothing. Printer state lives in static singletons: instance, ready, RsUsbPrinter.instance,
 * PrinterSession.instance and ObvimexPrinterContainerService.printer. Type-21 calls reuse one
 * RsUsbPrinter, and clear() drops its transport so the next initialization builds a fresh one.
 */
package fiscal.rs;

import addressing.AddressingHeaders;

import app.background.KeyStoreCallback;
import app.background.KeyStoreLoadListener;
import app.background.MonetaConfigFragment;
import app.background.ProductSearchTask;
import app.background.ValuConfigFragment;
import app.bill.ItemHelper;
import app.bill.layout.PrintHelper;
import app.codec.FileEncoder;
import app.codec.Options;
import app.codes.ByteCode;
import app.compound.PrinterIoException;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.syratra.AppUtils;
import app.device.DeviceInfo2;
import app.enums.Country2;
import app.enums.VatCategory;
import app.error.ByteArrayException;
import app.error.PrinterProtocol;
import app.executor.ManagedExecutorService;
import app.fiscal2.MessageListener;
import app.fiscal2.MoneyAmount;
import app.fiscal4.BluetoothConnection;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;
import app.fiscal4.PrinterModel;
import app.galois.GenericGF;
import app.holder.Article;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import app.holder.DeferredTask;
import app.holder.ErrorReporter;
import app.holder.TypedHolder2;
import app.holder2.SessionHolder;
import app.locking.ObjectPool;
import com.bumptech.glide.load.model.DataUrlLoader;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import app.print.PrinterSession;
import app.printer.CommandBuilder;
import app.receiver.DeviceEventReceiver;
import app.receiver.FiscalException;
import app.receiver.FinishInvoiceViewModel;
import app.receiver.UsbTransport;
import app.tasks.ResultDispatcher;

import binary.BinaryCodec;
import buffer.SyncBuffer;
import app.checks.Checks;
import connection.DataSource;
import logging.Logger;
import app.pool.PoolFactory;
import premises.BusinessPremises;
import app.errors.PrinterErrorException;
import printer.protocol.PrinterErrorCode;
import printer.protocol.PrinterException;
import printer.protocol.PrinterResponse;
import resources.ResourceCache;
import resources.ResourceHolder;
import resources.ResourceStore;
import app.fenrator.RksFiscalPrinter;
import source.ResourceSource;
import app.text.StringUtils;
import ui.TaggedAction;
import units.ItemUnit;
import units.UnitOfMeasure;
import viewmodel.InitializerEntry;
import extras.Extras;

import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper;
import androidx.lifecycle.ViewModelFactory;
import androidx.lifecycle.SavedStateHandlesModel;
import androidx.lifecycle.BaseViewModel;
import androidx.room.SelectionState;

import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.canhub.cropper.CropImageView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.xml.security.stax.ext.ErrorsAndCallbacks;
import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import si.a1.blagajna.R;

public final class RsPrinterAdapter implements MessageListener, PoolFactory, KeyStoreCallback, KeyStoreLoadListener,
        CashRegisterContract, ModelLoaderFactory, FileEncoder, ViewModelFactory, DataSource {
    /**
     * Shared DeviceInfo2-backed adapter built lazily by getInstance; it stays null until a
     * getInstance call opens the device without an IOException.
     */
    public static RsPrinterAdapter instance;
    /**
     * True only between a successful finish() on a type-21 adapter and the next
     * initializeUsbPrinter() call. connect() and isValid() also make that call, so they clear
     * it too.
     */
    public static volatile boolean ready;
    /**
     * Chooses the branch most methods take and, together with the constructor used, what delegate
     * holds; it cannot change after construction.
     */
    public final int type;
    /**
     * Per-type collaborator, cast to whatever the current method expects: RsUsbPrinter for type
     * 21, PrinterSession after initializeSerialPrinter, DeviceInfo2 from getInstance, an int[] of
     * coefficients for the polynomial constructor, and so on. It is public, and several methods
     * reassign it.
     */
    public Object delegate;

    /**
     * Builds the delegate for the listed types; any unlisted type stores the configured country,
     * which getAvailableTypes and getPrinter later cast to Country2. The (int, boolean)
     * constructor skips this switch and leaves delegate null.
     */
    public RsPrinterAdapter(int type) {
        this.type = type;
        switch (type) {
            case 21:
                // Type 21 gets the shared RsUsbPrinter singleton as its delegate, created on first
                // use.
                initializeUsbPrinter();
                return;
            case 23:
                delegate = new ObjectPool(7);
                return;
            case 24:
                delegate = new ModelCache(500L);
                return;
            case 28:
                // A type-28 adapter wraps a type-24 adapter, and build() relies on this nesting
                // when it hands delegate to HttpGlideUrlLoader.
                delegate = new RsPrinterAdapter(24);
                return;
            default:
                delegate = FiscalConfig.getCountry();
                return;
        }
    }

    /**
     * Picks the printer implementation. A model id stored under printer_fiscal_printer_model_id
     * overrides the argument whenever PrinterModel.fromId maps it to a model, so the argument is
     * only the fallback when fromId returns null. For example, argument DATECS with a stored GALEB
     * id gives a type-21 USB adapter.
     */
    public static CashRegisterContract createPrinter(PrinterModel defaultPrinterModel) {
        Date croatiaDeadline = FiscalConfig.croatiaDeadline;
        PrinterModel printerModel = PrinterModel.fromId(ConfigStore.getIntOrDefault(0, "printer_fiscal_printer_model_id"));
        if (printerModel != null) {
            defaultPrinterModel = printerModel;
        }

        if (PrinterModel.GALEB.equals(defaultPrinterModel)) {
            ConfigStore.getBoolean("company_vat");
            return new RsPrinterAdapter(21);
        }
        if (PrinterModel.HCP.equals(defaultPrinterModel)) {
            ConfigStore.getBoolean("company_vat");
            // The (int, boolean) constructor leaves delegate null; initializeSerialPrinter then
            // sets it to the shared PrinterSession, so a type-22 adapter never holds a country.
            RsPrinterAdapter hcpFiscalPrinter = new RsPrinterAdapter(22, false);
            hcpFiscalPrinter.initializeSerialPrinter();
            return hcpFiscalPrinter;
        }
        if (PrinterModel.DATECS.equals(defaultPrinterModel)) {
            boolean companyVat = ConfigStore.getBoolean("company_vat");
            // The Bluetooth connection is a process-wide singleton, created once and marked not
            // connected, and every RksFiscalPrinter made here shares it.
            if (BluetoothConnection.instance == null) {
                BluetoothConnection connection = new BluetoothConnection();
                connection.connected = false;
                BluetoothConnection.instance = connection;
            }
            return new RksFiscalPrinter(BluetoothConnection.instance, companyVat);
        }
        // Any model not matched above, null included, falls back to the same type-21 USB adapter
        // as GALEB.
        ConfigStore.getBoolean("company_vat");
        return new RsPrinterAdapter(21);
    }

    /**
     * Builds the Article uploaded to non-USB printers: the gross price (price_with_tax), the PLU
     * kept in the product's RSItemData row, the name cut to its first 32 characters, and tax group
     * and unit mapped by enum ordinal. For example, a 40-character name keeps characters 0 to 31,
     * while a 10-character name is used as is.
     */
    public static Article toRsProduct(Product aProduct) throws ObvimexException {
        String searchText;
        RSItemData rsData = RSItemData.queryByProduct(aProduct.id);

        Article rsProduct = new Article(1);
        rsProduct.price = aProduct.price_with_tax;
        rsProduct.plu = rsData.plu;
        if(aProduct.name.length() > 32) {
            searchText = aProduct.name.substring(0, 32);
        }
        else {
            searchText = aProduct.name;
        }
        rsProduct.name = searchText;
        try {
            // Ordinals 0 to 8 of the VAT category map to the nine ItemUnit groups in this order;
            // any other ordinal leaves taxGroup unassigned here.
            switch (getRsTaxType(aProduct).ordinal()) {
                case 0: {
                    rsProduct.taxGroup = ItemUnit.A;
                    break;
                }
                case 1: {
                    rsProduct.taxGroup = ItemUnit.G;
                    break;
                }
                case 2: {
                    rsProduct.taxGroup = ItemUnit.D;
                    break;
                }
                case 3:  {
                    rsProduct.taxGroup = ItemUnit.DZ;
                    break;
                }
                case 4: {
                    rsProduct.taxGroup = ItemUnit.E;
                    break;
                }
                case 5: {
                    rsProduct.taxGroup = ItemUnit.Z;
                    break;
                }
                case 6: {
                    rsProduct.taxGroup = ItemUnit.I;
                    break;
                }
                case 7: {
                    rsProduct.taxGroup = ItemUnit.J;
                    break;
                }
                case 8: {
                    rsProduct.taxGroup = ItemUnit.K;
                    break;
                }
                default:
                    break;
            }

            // The product's Measure is looked up by measure_id; unit ordinals 0 to 6 map to
            // UnitOfMeasure values, and any other ordinal leaves unit unassigned here.
            switch (Measure.get(aProduct.measure_id.longValue()).unit.ordinal()) {
                case 0: {
                    rsProduct.unit = UnitOfMeasure.KOM;
                    break;
                }
                case 1: {
                    rsProduct.unit = UnitOfMeasure.L;
                    break;
                }
                case 2:
                {
                    rsProduct.unit = UnitOfMeasure.KG;
                    break;
                }
                case 3: {
                    rsProduct.unit = UnitOfMeasure.M;
                    break;
                }
                case 4: {
                    rsProduct.unit = UnitOfMeasure.M2;
                    break;
                }
                case 5: {
                    rsProduct.unit = UnitOfMeasure.M3;
                    break;
                }
                case 6: {
                    rsProduct.unit = UnitOfMeasure.H;
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            // Lookup failures, including a product with no tax or several taxes, surface as
            // ObvimexException.
            Log.debugWithException("RSObvimexPrinter",
                    "Exception creating product " + aProduct.name, e);
            throw new ObvimexException("Exception creating product " + aProduct.name, e);
        }

        return rsProduct;
    }

    private void clearNoOp() {
    }

    private void resetNoOp() {
    }

    private void showTextNoOp(String firstLine, String secondLine) {
    }

    /**
     * Returns the shared text-command adapter, building it on the first call from the given
     * streams: a DeviceInfo2 with a 6-byte frame header, code page 1252, 32-character lines and a
     * 224-byte SyncBuffer. Later calls ignore their arguments and return the same instance.
     */
    public static RsPrinterAdapter getInstance(InputStream input, OutputStream output) throws IOException {
        if (instance == null) {
            RsPrinterAdapter adapter = new RsPrinterAdapter(16, false);
            DeviceInfo2 device = new DeviceInfo2();
            device.frameHeader = new byte[6];
            device.input = input;
            device.output = output;
            device.codePage = 1252;
            device.maxLineLength = 32;
            SyncBuffer buffer = new SyncBuffer();
            buffer.data = new byte[224];
            // The indices are set under the buffer's monitor, so the reset is visible to any
            // thread that later locks the same buffer.
            synchronized (buffer) {
                buffer.readIndex = 0;
                buffer.writeIndex = 0;
            }
            device.buffer = buffer;
            device.running = true;
            // The worker thread starts before open() and with running already true. If open()
            // fails, close() runs and the exception propagates, leaving instance null so a later
            // call builds everything again.
            new Thread(new DeferredTask(device, 27)).start();
            try {
                device.open();
            } catch (IOException e) {
                device.close();
                throw e;
            }
            adapter.delegate = device;
            instance = adapter;
        }
        return instance;
    }

    /**
     * Requires exactly one Tax row in the product's tax group and returns its RS VAT category;
     * zero rows or several rows throw AppException.
     */
    public static VatCategory getTaxType(Product aProduct) throws AppException {
        List<Tax> taxesList = Tax.queryByTaxGroupId(aProduct.tax_group_id);
        if (taxesList.size() > 1) {
            throw new AppException("Multiple taxes on items not allowed");
        }
        else if(taxesList.size() == 0) {
            throw new AppException("Items must have tax");
        }
        else {
            return taxesList.get(0).getRSTaxType();
        }
    }

    /**
     * Applies the same one-tax rule as getTaxType; toRsProduct uses this lookup, while the type-21
     * path of addProduct uses getTaxType.
     */
    public static VatCategory getRsTaxType(Product aProduct) throws AppException {
        List<Tax> taxesList = Tax.queryByTaxGroupId(aProduct.tax_group_id);
        if (taxesList.size() > 1) {
            throw new AppException("Multiple taxes on items not allowed");
        } else if (taxesList.size() == 0) {
            throw new AppException("Items must have tax");
        } else {
            return taxesList.get(0).getRSTaxType();
        }
    }

    private void setPeriodNoOp(Date from, Date to) {
    }

    private void finishNoOp() {
    }

    private void addTaxesNoOp(BigDecimal... taxes) {
    }

    @Override
    public void printLine(int font, String text) {
    }

    @Override
    public void print() {
    }

    @Override
    public boolean isOpenJournal() {
        // Only type 21 tracks a journal state, read from the static ready flag, so every type-21
        // adapter gives the same answer.
        switch (type) {
            case 21:
                return ready;
            default:
                return false;
        }
    }

    @Override
    public void setSetting(String firstLine, String secondLine) {
        switch (type) {
            case 21: {
                // Both display lines are cut to 20 characters. firstLine may be null, but
                // secondLine must not be, because its length() call sits outside the try.
                if (firstLine != null && firstLine.length() > 20) {
                    firstLine = firstLine.substring(0, 20);
                }
                // %16s left-pads to at least 16 characters and never truncates: "Total" becomes
                // eleven spaces followed by "Total", while an 18-character text stays 18
                // characters long.
                String paddedSecondLine = String.format("%16s",
                        secondLine.length() > 20 ? secondLine.substring(0, 20) : secondLine);
                // Display errors are logged and reported, not thrown, so the caller sees no
                // failure.
                try {
                    ((RsUsbPrinter) delegate).showOnDisplay(firstLine, paddedSecondLine);
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception printing test print from RS printer", e);
                    ErrorsAndCallbacks.logError("Error printing test print", e);
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void feedPaper() {
    }

    @Override
    public void resetCart() {
    }

    @Override
    public void clearCart() {
        // Both branches call generateMissingPlus, so the result does not depend on type.
        switch (type) {
            case 21:
                AppUtils.generateMissingPlus();
                return;
            default:
                AppUtils.generateMissingPlus();
                return;
        }
    }

    /** The contract's close2: this printer answers it with the current state report. */
    @Override
    public void close2() {
        printCurrentStateReport();
    }

    public void printCurrentStateReport() {
        // Type 21 sends nothing. Other types send command 89 through the session's tertiary
        // UsbTransport with permission and only parse the reply; any failure is logged.
        switch (type) {
            case 21:
                break;
            default:
                try {
                    PrinterSession printer = (PrinterSession) delegate;
                    byte[] command = CommandBuilder.buildCommand((byte) 89, null);
                    PrinterSession.parseResponse(((UsbTransport) printer.tertiary).sendWithPermission(command));
                    break;
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter", "Exception printing current state report", e);
                    ErrorsAndCallbacks.logError("Error printing current state report", e);
                    break;
                }
        }
    }

    /**
     * Appends WS-Addressing headers to env from the SessionHolder in delegate, but only when that
     * holder and its session exist and the session is enabled. Existing headerOut elements keep
     * their place ahead of the new ones. Whatever the outcome, delegate is cleared at the end, so
     * a later call on the same adapter adds nothing until delegate is set again.
     */
    public void addWsAddressingHeaders(SoapEnvelope env) {
        SessionHolder sessionHolder = (SessionHolder) delegate;
        if (sessionHolder != null) {
            AddressingHeaders addrHeaders = sessionHolder.session;
            if (addrHeaders != null && addrHeaders.enabled) {
                List<Element> headerList = new ArrayList<Element>();
                Element[] headerOut = env.headerOut;
                if (headerOut != null) {
                    headerList.addAll(Arrays.asList(headerOut));
                }

                Element actionElement = new Element().createElement(
                        "http://www.w3.org/2005/08/addressing", "Action");
                // Action and To carry mustUnderstand="1", set in the envelope's namespace;
                // MessageID and ReplyTo do not carry it.
                actionElement.setAttribute(env.env, "mustUnderstand", "1");
                actionElement.addChild(Node.TEXT,
                        ((SessionHolder) delegate).session.action);
                headerList.add(actionElement);

                Element messageIdElement = new Element().createElement(
                        "http://www.w3.org/2005/08/addressing", "MessageID");
                // Each call makes a fresh random MessageID: "urn:uuid:" followed by a UUID string.
                String messageIdValue = "urn:uuid:"
                        + UUID.randomUUID().toString();
                messageIdElement.addChild(Node.TEXT, messageIdValue);

                headerList.add(messageIdElement);

                Element replyToElement = new Element().createElement(
                        "http://www.w3.org/2005/08/addressing", "ReplyTo");
                Element replyToAddrElement = new Element().createElement(
                        "http://www.w3.org/2005/08/addressing", "Address");
                replyToElement.addChild(Node.ELEMENT, replyToAddrElement);
                String replyTo = ((SessionHolder) delegate).session.replyTo;
                // With no replyTo address in the session, the anonymous WS-Addressing URI is used.
                if (replyTo == null)
                    replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
                replyToAddrElement.addChild(Node.TEXT, replyTo);
                headerList.add(replyToElement);

                Element toElement = new Element().createElement(
                        "http://www.w3.org/2005/08/addressing", "To");
                toElement.setAttribute(env.env, "mustUnderstand", "1");
                String to = (String) ((SessionHolder) delegate).session.to;
                toElement.addChild(Node.TEXT, to);
                headerList.add(toElement);

                // Each stored reference element is marked IsReferenceParameter="true" in place, so
                // the session's own elements are changed, and is appended after To in list order.
                if ((ArrayList) ((SessionHolder) delegate).session.references != null) {
                    for (int i = 0; i < ((ArrayList) ((SessionHolder) delegate).session.references)
                            .size(); i++) {
                        Element headerElement = (Element) ((ArrayList) ((SessionHolder) delegate).session.references)
                                .get(i);
                        headerElement
                                .setAttribute(
                                        "http://www.w3.org/2005/08/addressing",
                                        "IsReferenceParameter",
                                        "true");
                        headerList.add(headerElement);
                    }
                }

                // The merged list replaces headerOut, which now holds the old headers first, then
                // Action, MessageID, ReplyTo, To and any reference parameters.
                env.headerOut = headerList.toArray(new Element[headerList.size()]);
            }
        }
        this.delegate = null;
    }

    /**
     * Asks a DeviceInfo2 delegate for the item at one PLU with command 107 and an argument of "R"
     * plus the number, so PLU 17 sends "R17". The reply is split on "," and "#9". The first
     * character of field 0 is a status letter, and "F" means no item, which returns null.
     * Otherwise fields 0 to 6 and field 8 fill a FiscalItem; field 7 is not read.
     */
    public FiscalItem readItemByPlu(int casierNo) throws IOException {
        String command = "R" + String.valueOf(casierNo);
        String result = ((DeviceInfo2) delegate).sendCommand(107, command);

        String[] commandResultArray = null;
        String[] sSplit = {",", "#9"};
        try
        {
            Vector<String> vc = new Vector<String>();
            // Each pass finds whichever separator occurs first after sPos, takes the text before
            // it as a field and skips the separator's length. For "P17,A#95" this gives "P17", "A"
            // and "5". When no separator is left, the rest of the text becomes the last field.
            for (int sPos = 0;  sPos < result.length();) {
                //find the nearest separator
                int nArrIter = 0;
                int nIndOf = -1;
                int nUnitL = 0;
                while (nArrIter < sSplit.length) {
                    int indexOf = result.indexOf(sSplit[nArrIter], sPos);
                    if (indexOf != -1 && (nIndOf == -1 || (indexOf < nIndOf))) {
                        nIndOf = indexOf;
                        nUnitL = sSplit[nArrIter].length();
                    }
                    nArrIter++;
                }
                if (nIndOf == -1)
                    nIndOf = result.length();
                // When a separator sits at sPos on the final character, the loop stops instead of
                // adding an empty field, so "a,," yields only "a".
                if (sPos == nIndOf && sPos == result.length() - 1) //this will prevent the adding of empty last string
                    break;
                if (nIndOf != -1) {
                    vc.addElement(new String(result.substring(sPos, nIndOf)));
                    sPos = nIndOf + nUnitL;
                }
            }

            commandResultArray = new String[vc.size()];
            for (int i = 0;  i < vc.size(); i++)
                commandResultArray[i] = (String) vc.elementAt(i);

        } catch (Exception ex) {
            System.out.println(ex.toString());
        }

        SelectionState rsParams = new SelectionState(11, 4);
        // The status is the first character of field 0 and the PLU is the remainder, so "P17"
        // gives status "P" and PLU 17.
        rsParams.put("errorCode", commandResultArray[0].substring (0, 1));

        if ("F".equals(rsParams.get("errorCode"))) {
            return null;
        }

        rsParams.put("pluCode", commandResultArray[0].substring (1));
        rsParams.put("taxGroup", commandResultArray[1]);
        rsParams.put("groupNumber", commandResultArray[2]);
        rsParams.put("singularPrice", commandResultArray[3]);
        rsParams.put("accumulatedSum", commandResultArray[4]);
        rsParams.put("soldQuantity", commandResultArray[5]);
        rsParams.put("availableQuantity", commandResultArray[6]);
        rsParams.put("itemName", commandResultArray[8]);

        FiscalItem rsItem = new FiscalItem();
        rsItem.plu = Integer.valueOf(rsParams.get("pluCode"));
        String taxGroupName = rsParams.get("taxGroup");
        int taxGroup;
        // Letters A to H map to groups 1 to 8, the inverse of the mapping in buildSaleCommand. An
        // unknown letter is passed to ErrorReporter.report and a null one to Checks.fail; if those
        // calls return, the group is 0.
        if (taxGroupName != null) {
            if (taxGroupName.equals("A")) {
                taxGroup = 1;
            } else if (taxGroupName.equals("B")) {
                taxGroup = 2;
            } else if (taxGroupName.equals("C")) {
                taxGroup = 3;
            } else if (taxGroupName.equals("D")) {
                taxGroup = 4;
            } else if (taxGroupName.equals("E")) {
                taxGroup = 5;
            } else if (taxGroupName.equals("F")) {
                taxGroup = 6;
            } else if (taxGroupName.equals("G")) {
                taxGroup = 7;
            } else if (taxGroupName.equals("H")) {
                taxGroup = 8;
            } else {
                ErrorReporter.report("No enum constant eu.ralsaren.datecsprinter.DatecsTaxGroup.".concat(taxGroupName));
                taxGroup = 0;
            }
        } else {
            Checks.fail("Name is null");
            taxGroup = 0;
        }
        rsItem.taxGroup = taxGroup;
        rsItem.departmentGroup = Integer.valueOf(rsParams.get("groupNumber"));
        // Price and quantity are parsed as BigDecimal, so the decimal text keeps its exact scale.
        // The quantity comes from the availableQuantity field, not from soldQuantity.
        rsItem.unitPrice = new BigDecimal(rsParams.get("singularPrice"));
        rsItem.quantity = new BigDecimal(rsParams.get("availableQuantity"));
        rsItem.itemName = rsParams.get("itemName");

        return rsItem;
    }

    /**
     * Lists printer models for the Country2 in delegate by ordinal: 0 and 1 give an empty list, 2
     * gives GALEB and HCP, 3 gives DATECS, and any higher ordinal returns null instead of a list.
     */
    public ArrayList getAvailableTypes() {
        ArrayList list = new ArrayList<>();
        int ordinal = ((Country2) delegate).ordinal();
        if (ordinal != 0 && ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    return null;
                }
                list.add(PrinterModel.DATECS);
                return list;
            }
            list.add(PrinterModel.GALEB);
            list.add(PrinterModel.HCP);
        }
        return list;
    }

    /**
     * Returns the process-wide printer from ObvimexPrinterContainerService and creates it only
     * when absent: GALEB is the fallback model for country ordinal 2 and DATECS for ordinal 3.
     * Every other ordinal clears the shared slot and returns null. The result is always written
     * back, so this call also decides what other users of that slot see. createPrinter may still
     * pick a different model from configuration.
     */
    public CashRegisterContract getPrinter() {
        CashRegisterContract printer = ObvimexPrinterContainerService.printer;
        int ordinal = ((Country2) delegate).ordinal();
        if (ordinal != 0 && ordinal != 1) {
            if (ordinal == 2) {
                if (printer == null) {
                    printer = createPrinter(PrinterModel.GALEB);
                }
            } else if (ordinal == 3) {
                if (printer == null) {
                    printer = createPrinter(PrinterModel.DATECS);
                }
            } else {
                printer = null;
            }
        } else {
            printer = null;
        }
        ObvimexPrinterContainerService.printer = printer;
        return printer;
    }

    /**
     * Returns the shared RsUsbPrinter and makes it this adapter's delegate. The first call builds
     * it with a "." decimal separator and a "#.##" amount format, so 12.5 prints as "12.5" and
     * 3.456 as "3.46". Later calls reuse it and only rebuild a transport that clear() removed.
     */
    public RsUsbPrinter initializeUsbPrinter() {
        RsPrinterAdapter.ready = false;
        PantheonRAApplication application = PantheonRAApplication.instance;
        if (RsUsbPrinter.instance == null) {
            RsUsbPrinter printer = new RsUsbPrinter();
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator('.');
            printer.amountFormat = new DecimalFormat("#.##", symbols);
            new DecimalFormat("#.###", symbols);
            RsUsbPrinter.instance = printer;
            BinaryCodec codec = new BinaryCodec(3);
            BinaryCodec.reset();
            printer.codec = codec;
            RsUsbPrinter created = RsUsbPrinter.instance;
            created.application = application;
            created.transport = UsbTransport.createPrimary(application);
        }
        RsUsbPrinter printer = RsUsbPrinter.instance;
        if (printer.transport == null) {
            printer.transport = UsbTransport.createPrimary(application);
        }
        delegate = printer;
        return printer;
    }

    /**
     * Returns the shared PrinterSession and makes it this adapter's delegate; the first call wires
     * it to the application, a type-22 CommandBuilder and a secondary UsbTransport. Unlike
     * initializeUsbPrinter, it does not replace a missing transport and does not touch ready.
     */
    public PrinterSession initializeSerialPrinter() {
        PantheonRAApplication application = PantheonRAApplication.instance;
        if (PrinterSession.instance == null) {
            PrinterSession session = new PrinterSession(5, false);
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator('.');
            new DecimalFormat("#.##", symbols);
            new DecimalFormat("#.###", symbols);
            PrinterSession.instance = session;
            session.secondary = new CommandBuilder(22);
            session.primary = application;
            session.tertiary = UsbTransport.createSecondary(application);
        }
        PrinterSession printer = PrinterSession.instance;
        delegate = printer;
        return printer;
    }

    /**
     * Sends command 0x5A with "1" to a DeviceInfo2 delegate, splits the reply on commas and
     * spaces, and maps the first eight fields to named entries in order. A reply with fewer than
     * eight fields throws ArrayIndexOutOfBoundsException.
     */
    public SelectionState readFirmwareInfo() throws IOException {
        DeviceInfo2 printer = (DeviceInfo2) delegate;
        String result = printer.sendCommand(0x5A, "1");
        String[] infoFields = PrinterProtocol.split(result, new String[]{",", " "});

        SelectionState infoParams = new SelectionState(8, 4);
        infoParams.put("printerName", infoFields[0]);
        infoParams.put("firmwareVersion", infoFields[1]);
        infoParams.put("firmwareDate", infoFields[2]);
        infoParams.put("firmwareTime", infoFields[3]);
        infoParams.put("checkSum", infoFields[4]);
        infoParams.put("switchesArray", infoFields[5]);
        infoParams.put("serialNumber", infoFields[6]);
        infoParams.put("fiscalModuleNumber", infoFields[7]);

        return infoParams;
    }

    // Polynomial remainder, using the log/exp tables for coefficient arithmetic
    public RsPrinterAdapter remainder(RsPrinterAdapter divisor) {
        // Both arrays list coefficients from the highest-degree term down. When they are built by
        // the int[] constructor, their first entry is nonzero, which the log lookups need because
        // zero has no logarithm in GF(256).
        int[] coefficients = (int[]) this.delegate;
        int length = coefficients.length;
        int[] divisorCoefficients = (int[]) divisor.delegate;
        // Recursion ends once the dividend is shorter than the divisor, and that dividend is the
        // remainder. A 5-term dividend over a 3-term divisor takes at most three reduction passes
        // before its length drops below 3.
        if (length - divisorCoefficients.length < 0) {
            return this;
        }
        // shift is the logarithm of the ratio of the dividend's leading coefficient to the
        // divisor's. Multiplying each divisor coefficient c by that ratio, computed as exp(log c +
        // shift), makes its leading term equal to the dividend's.
        int shift = GenericGF.QR_CODE_FIELD_256.logTable[coefficients[0]] - GenericGF.QR_CODE_FIELD_256.logTable[divisorCoefficients[0]];
        int[] result = new int[coefficients.length];
        for (int i = 0; i < coefficients.length; i++) {
            result[i] = coefficients[i];
        }
        for (int i = 0; i < divisorCoefficients.length; i++) {
            if (divisorCoefficients[i] != 0) {
                // Addition in GF(256) is XOR, so position 0 becomes lead XOR lead, which is 0. The
                // scaled divisor is aligned with the dividend's leading term, and floorMod keeps
                // the exponent in 0 to 254 when shift is negative.
                result[i] ^= GenericGF.QR_CODE_FIELD_256.expTable[Math.floorMod(GenericGF.QR_CODE_FIELD_256.logTable[divisorCoefficients[i]] + shift, 255)];
            }
        }
        // The int[] constructor with padding 0 strips the new leading zeros, so the next pass
        // starts from a nonzero leading coefficient and the array shrinks by at least one term
        // each time.
        return new RsPrinterAdapter(result, 0).remainder(divisor);
    }

    /**
     * Opens the Invoice in delegate in the screen matching its state; a null invoice or a missing
     * invoice_type only shows an error. Editable invoices are routed by type ordinal: 0 and 5 go
     * to the cash register, with BillReviewActivity as fallback when that launch returns false,
     * and 1, 2, 4 and 6 go to IncomingInvoiceActivity. Ordinal 3 and unlisted ordinals open
     * nothing. Non-editable invoices always go to BillReviewActivity.
     */
    public void openInvoice(Context context) {
        Invoice rsc = (Invoice) delegate;
        if (rsc == null) {
            ErrorReporter.showError(R.string.error_invoice_not_found);
            return;
        }

        if (rsc.invoice_type == null) {
            ErrorReporter.showError(R.string.error_invoice_insufficient_data);
            return;
        }

        if (rsc.isEditable()) {
            switch (rsc.invoice_type.ordinal()) {
                case 0:
                case 5: {
                    if (!CashRegisterActivity.launchWithInvoice(context, rsc.id)) {
                        BillReviewActivity.openInvoice(rsc.id, context, false);
                    }
                    break;
                }
                case 1:
                case 2:
                case 4:
                case 6: {
                    IncomingInvoiceActivity.startOpenInvoice(context, rsc);
                    break;
                }
                default:
                    break;
            }
        }
        else {
            BillReviewActivity.openInvoice(rsc.id, context, false);
        }
    }

    /**
     * Type 19 adapters hold a ValuConfigFragment. Every other type is treated as holding a
     * MonetaConfigFragment.
     */
    @Override
    public void onKeyStoreLoaded(KeyStore keyStore, String password) {
        // Each branch refreshes the certificate state using the fragment's current view; a
        // delegate of any other class throws ClassCastException.
        switch (type) {
            case 19: {
                ValuConfigFragment valuConfigFragment = (ValuConfigFragment) delegate;
                valuConfigFragment.updateCertificateState(valuConfigFragment.getView());
                return;
            }
            default: {
                MonetaConfigFragment monetaConfigFragment = (MonetaConfigFragment) delegate;
                monetaConfigFragment.updateCertificateState(monetaConfigFragment.getView());
                return;
            }
        }
    }

    @Override
    public void cancelPrint() {
    }

    /**
     * Sends command 0x78 with "PL" and then with "E", then reads command 0x45 with "0" and names
     * its nine comma-separated fields: the closure number, followed by the totals for tax groups A
     * to H in order.
     */
    public void readClosureData() throws IOException {
        ArrayList<SelectionState> rsParams = new ArrayList<>();
        DeviceInfo2 printer = (DeviceInfo2) delegate;

        printer.sendCommand(0x78, "PL");
        rsParams.add(new SelectionState(0, 4));
        printer.sendCommand(0x78, "E");
        rsParams.add(new SelectionState(0, 4));

        String[] printResultFields = PrinterProtocol.split(printer.sendCommand(0x45, "0"), new String[]{","});
        SelectionState closureData = new SelectionState(9, 4);
        closureData.put("closureNumber", printResultFields[0]);
        closureData.put("totalSumInTaxGroupA", printResultFields[1]);
        closureData.put("totalSumInTaxGroupB", printResultFields[2]);
        closureData.put("totalSumInTaxGroupC", printResultFields[3]);
        closureData.put("totalSumInTaxGroupD", printResultFields[4]);
        closureData.put("totalSumInTaxGroupE", printResultFields[5]);
        closureData.put("totalSumInTaxGroupF", printResultFields[6]);
        closureData.put("totalSumInTaxGroupG", printResultFields[7]);
        closureData.put("totalSumInTaxGroupH", printResultFields[8]);

        rsParams.add(closureData);
    }

    /**
     * Returns the reply to command 0x63, sent with an empty argument, as the tax registration
     * number. The one-entry lookup always matches on its first key, so the reply text comes back
     * unchanged.
     */
    public String readTaxRegistrationNumber() throws IOException {
        DeviceInfo2 printer = (DeviceInfo2) delegate;
        String result = printer.sendCommand (0x63, "");

        String[] keys = {"taxRegistrationNumber"};
        String[] values = {result};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("taxRegistrationNumber")) {
                return values[i];
            }
        }
        return null;
    }

    @Override
    public void closeConnection() {
    }

    @Override
    public String getDisplayName() {
        switch (type) {
            case 21:
                return null;
            default:
                return null;
        }
    }

    /**
     * Sends command 0x35 with "+1000000" and splits field 0 of the reply into a one-character code
     * and the amount text, then reads the receipt status with 0x4C and "T". When the first status
     * field is 1 and the printer still reports an open receipt, closeReceipt closes it. A
     * non-numeric first status field makes parseInt throw NumberFormatException.
     */
    public void processPayment() throws IOException {
        DeviceInfo2 printer = (DeviceInfo2) delegate;

        String result = printer.sendCommand (0x35, "+1000000");
        String[] resultFields = PrinterProtocol.split (result, new String[]{","});

        String[] paymentKeys = {"paidCode", "outputAmount"};
        String[] paymentValues = {resultFields[0].substring (0, 1), resultFields[0].substring (1)};

        printer.parseFiscalReceipt();
        result = printer.sendCommand (0x4C, "T");
        resultFields = PrinterProtocol.split (result, new String[]{","});

        SelectionState rspPaymentResult = new SelectionState(4, 4);
        rspPaymentResult.put("receiptIsOpened", resultFields[0]);
        rspPaymentResult.put("countOfRegisteredSales", resultFields[1]);
        rspPaymentResult.put("lastFiscalReceiptAmount", resultFields[2]);
        rspPaymentResult.put("lastFiscalReceiptTender", resultFields[3]);
        int isReceiptOpen = Integer.parseInt(rspPaymentResult.get("receiptIsOpened"));

        if (isReceiptOpen == 1) {
            if (printer.modelCode != 200001) {
                if (printer.isReceiptOpen()) {
                    closeReceipt(printer);
                }
            } else {
                if (printer.isReceiptOpen()) {
                    closeReceipt(printer);
                }
            }
        }
    }

    /**
     * Sends close command 0x3C. On ByteArrayException it tries parsePaymentCode, ignoring a second
     * ByteArrayException there, and then calls parseFiscalReceipt. Other IOExceptions reach the
     * caller.
     */
    private static void closeReceipt(DeviceInfo2 printer) throws IOException {
        try {
            printer.sendCommand(0x3C, "");
        }
        catch (ByteArrayException e) {
            try {
                printer.parsePaymentCode();
            } catch (ByteArrayException e1) {
            }
            printer.parseFiscalReceipt();
        }
    }

    @Override
    public boolean isValid() {
        // Valid means the re-initialized transport exists and has a session. Both branches re-run
        // initialization, so this call also sets delegate.
        switch (type) {
            case 21: {
                UsbTransport transport = (UsbTransport) initializeUsbPrinter().transport;
                return transport != null && transport.session != null;
            }
            default: {
                UsbTransport transport = (UsbTransport) initializeSerialPrinter().tertiary;
                return transport != null && transport.session != null;
            }
        }
    }

    /**
     * Sends one sale line to a DeviceInfo2 delegate with command 0x6B and returns the raw reply
     * under errorCode. Groups 1 to 8 become letters A to H, the inverse of readItemByPlu; any
     * other group reaches throw null, which throws NullPointerException before anything is sent.
     */
    public SelectionState buildSaleCommand(FiscalItem invoiceItem) throws IOException {
        DeviceInfo2 printer = (DeviceInfo2) delegate;

        String taxGroup;
        switch (invoiceItem.taxGroup) {
            case 1:
                taxGroup = "A";
                break;
            case 2:
                taxGroup = "B";
                break;
            case 3:
                taxGroup = "C";
                break;
            case 4:
                taxGroup = "D";
                break;
            case 5:
                taxGroup = "E";
                break;
            case 6:
                taxGroup = "F";
                break;
            case 7:
                taxGroup = "G";
                break;
            case 8:
                taxGroup = "H";
                break;
            default:
                throw null;
        }

        String plu = String.valueOf(invoiceItem.plu);
        String deviceGroup = String.valueOf(invoiceItem.departmentGroup);
        // toPlainString avoids exponent notation, so a price held as 1E+2 is sent as 100.
        String singularPrice = ((BigDecimal) invoiceItem.unitPrice).toPlainString();
        String quantity = ((BigDecimal) invoiceItem.quantity).toPlainString();
        String itemName = (String) invoiceItem.itemName;

        // Fields are the tax letter joined to the PLU, then department, price, an empty field,
        // quantity and name. Group 1, PLU 17, department 2, price 12.50, quantity 3 and name Milk
        // give "PA17,2,12.50,,3,Milk".
        String rsCommand = "P" + taxGroup + plu + "," + deviceGroup + "," + singularPrice + "," + "" + ","
                + quantity + "," + itemName;
        String result = printer.sendCommand (0x6B, rsCommand);

        SelectionState rsSale = new SelectionState(1, 4);
        rsSale.put("errorCode", result);

        return rsSale;
    }

    @Override
    public void finishPrint() {
        // Both branches cut the paper and only log failures, so callers never see an exception
        // from this method.
        switch (type) {
            case 21:
                try {
                    ((RsUsbPrinter) delegate).cutPaper();
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception printing test print from RS printer", e);
                    ErrorsAndCallbacks.logError("Error printing test print", e);
                }
                return;
            default:
                try {
                    PrinterSession printer = (PrinterSession) delegate;
                    printer.cutPaper();
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception printing test print from RS printer", e);
                    ErrorsAndCallbacks.logError("Error printing test print", e);
                }
                return;
        }
    }

    @Override
    public ArrayList getItems() {
        // Type 21 sends frame 74 with argument "X" and returns the names of the PrinterErrorCode
        // values in the first element of the reply. The HashSet gives them in no defined order,
        // and any failure returns null. Other types return an empty list without contacting a
        // printer.
        switch (type) {
            case 21: {
                ArrayList items;
                try {
                    RsUsbPrinter printer = (RsUsbPrinter) delegate;
                    // The codec is reset before each frame is built, as save() does too.
                    BinaryCodec.reset();
                    byte[] command = BinaryCodec.frame((byte) 74, BinaryCodec.argument(0, "X"));
                    HashSet plus = (HashSet) RsUsbPrinter.parseReply(((UsbTransport) printer.transport).transferWithPermission(command)).first;
                    items = new ArrayList<>();
                    for (PrinterErrorCode plu : (HashSet<PrinterErrorCode>) plus) {
                        items.add(plu.name());
                    }
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception printing test print from RS printer", e);
                    ErrorsAndCallbacks.logError("Error printing test print", e);
                    items = null;
                }
                return items;
            }
            default:
                return new ArrayList<>();
        }
    }

    @Override
    public void save() throws ObvimexException {
        // Type 21 sends frame 107 with "D". Other types send command 14 and throw when the returned
        // status set is non-empty. Both throw when the exchange fails.
        switch (type) {
            case 21:
                try {
                    RsUsbPrinter printer = (RsUsbPrinter) delegate;
                    BinaryCodec.reset();
                    byte[] command = BinaryCodec.frame((byte) 107, BinaryCodec.argument(0, "D"));
                    PrinterResponse response = ((UsbTransport) printer.transport).transferWithPermission(command);
                    // throwIfError runs before parseReply, so an error reply raises an exception,
                    // and the catch below wraps it in ObvimexException.
                    RsUsbPrinter.throwIfError(response);
                    RsUsbPrinter.parseReply(response);
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception deleting products from RS printer", e);
                    throw new ObvimexException("Error deleting products" + e.getLocalizedMessage(), e);
                }
                return;
            default:
                try {
                    PrinterSession printer = (PrinterSession) delegate;
                    byte[] command = CommandBuilder.buildCommand((byte) 14, null);
                    TypedHolder2 statusResult = PrinterSession.parseResponse(((UsbTransport) printer.tertiary).sendWithPermission(command));

                    // A non-empty status set counts as failure. The ObvimexException thrown here
                    // is caught below and wrapped again, so callers find the status text inside
                    // the outer exception.
                    if(!((HashSet) statusResult.primary).isEmpty()) {
                        throw new ObvimexException(((HashSet) statusResult.primary).toString());
                    }
                    return;
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception deleting products from RS printer", e);
                    throw new ObvimexException("Error deleting products" + e.getLocalizedMessage(), e);
                }
        }
    }

    @Override
    public void addProduct(Product aProduct) throws ObvimexException {
        // Type 21 fills a ProductSearchTask: categoryId holds the product price, mode the PLU from
        // RSItemData, searchText the name cut to 30 characters and wrapper the ByteCode tax group.
        // Other types convert the product through toRsProduct and send the Article. Any failure
        // becomes an ObvimexException naming the product.
        switch (type) {
            case 21: {
                RSItemData rsData = RSItemData.queryByProduct(aProduct.id);
                ProductSearchTask rsProduct = new ProductSearchTask();
                rsProduct.categoryId = aProduct.price;
                rsProduct.mode = rsData.plu;

                String searchText;
                if(aProduct.name.length() > 30) {
                    searchText = aProduct.name.substring(0, 30);
                }
                else {
                    searchText = aProduct.name;
                }

                rsProduct.searchText = searchText;

                try {
                    // Ordinals 0 to 8 map to ByteCode in the same order that toRsProduct uses for
                    // ItemUnit.
                    switch(getTaxType(aProduct).ordinal()) {
                        case 0: {
                            rsProduct.wrapper = ByteCode.A;
                            break;
                        }

                        case 1: {
                            rsProduct.wrapper = ByteCode.G;
                            break;
                        }

                        case 2: {
                            rsProduct.wrapper = ByteCode.D;
                            break;
                        }

                        case 3: {
                            rsProduct.wrapper = ByteCode.DZ;
                            break;
                        }

                        case 4: {
                            rsProduct.wrapper = ByteCode.E;
                            break;
                        }

                        case 5: {
                            rsProduct.wrapper = ByteCode.Z;
                            break;
                        }

                        case 6: {
                            rsProduct.wrapper = ByteCode.I;
                            break;
                        }

                        case 7: {
                            rsProduct.wrapper = ByteCode.J;
                            break;
                        }

                        case 8: {
                            rsProduct.wrapper = ByteCode.K;
                            break;
                        }

                        default:
                            break;
                    }

                    Log.log(3, "RSObvimexPrinter",
                            "Uploading name:" + rsProduct.searchText + " plu:" + rsProduct.mode + " tax group:" + ((ByteCode)rsProduct.wrapper).name() + " price:" + ((BigDecimal)rsProduct.categoryId).toPlainString());

                    RsUsbPrinter printer = (RsUsbPrinter) delegate;
                    printer.uploadProduct(rsProduct);
                    return;
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception uploading product " + aProduct.name + " to RS printer", e);
                    throw new ObvimexException(StringUtils.concat(new StringBuilder("Exception uploading product "),
                            aProduct.name, " to printer"), e);
                }
            }
            default:
                try {
                    Article rsProduct = toRsProduct(aProduct);
                    // The 250 ms pause runs on the calling thread, so this path blocks for at
                    // least that long for each product.
                    SystemClock.sleep(250L);

                    Log.log(3, "RSObvimexPrinter",
                            "Uploading name:" + (String) rsProduct.name + " plu:" + rsProduct.plu + " tax group:" + (ItemUnit) rsProduct.taxGroup + " = " + ((ItemUnit) rsProduct.taxGroup).code + " measure unit:" + ((UnitOfMeasure) rsProduct.unit).code + " price:" + ((BigDecimal) rsProduct.price).toPlainString());

                    ((PrinterSession) delegate).printArticle(rsProduct);
                    return;
                }
                catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception uploading product " + aProduct.name + " to RS printer", e);
                    throw new ObvimexException(StringUtils.concat(new StringBuilder("Exception uploading product "),
                            aProduct.name, " to printer"), e);
                }
        }
    }

    @Override
    public void setThumbnail(Bitmap image) {
        // Type 21 stores the bitmap as the printer logo, while other types print it through the
        // session; failures are logged only.
        switch (type) {
            case 21:
                try {
                    ((RsUsbPrinter) delegate).loadLogo(image);
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception setting logo on RS printer", e);
                    ErrorsAndCallbacks.logError("Error setting logo", e);
                }
                return;
            default:
                try {
                    PrinterSession printer = (PrinterSession) delegate;
                    printer.printBitmap(image);
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception setting logo on RS printer", e);
                    ErrorsAndCallbacks.logError("Error setting logo", e);
                }
                return;
        }
    }

    @Override
    public Object create() {
        // Type 10 expects a SelectionState whose first is a ResourceSource and whose second is a
        // PrinterSession. Any other type expects BusinessPremises and passes its four executors,
        // two caches and printer to ResourceStore.
        switch (type) {
            case 10: {
                SelectionState holder = (SelectionState) delegate;
                return new ResourceHolder((ResourceSource) holder.first, (PrinterSession) holder.second);
            }
            default: {
                BusinessPremises premises = (BusinessPremises) delegate;
                return new ResourceStore((ManagedExecutorService) premises.executor,
                        (ManagedExecutorService) premises.ioExecutor, (ManagedExecutorService) premises.diskExecutor,
                        (ManagedExecutorService) premises.networkExecutor, (ResourceCache) premises.memoryCache,
                        (ResourceCache) premises.diskCache, (PrinterSession) premises.printer);
            }
        }
    }

    @Override
    public void setPeriod(Date from, Date to) {
        // Only non-USB types print a report for the range, and type 21 ignores the dates. Errors
        // are logged, not thrown.
        switch (type) {
            case 21:
                break;
            default:
                try {
                    ((PrinterSession) delegate).printDateRange(from, to);
                    break;
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception printing periodical report", e);
                    ErrorsAndCallbacks.logError("Error printing periodical report", e);
                    break;
                }
        }
    }

    @Override
    public boolean connect() {
        // Type 21 tries to find the printer. On FiscalException it tears the USB transport down
        // with clear() and tries once more on a freshly built transport; a second failure returns
        // false. Other types retry ensureConnected once without any teardown.
        switch (type) {
            case 21: {
                boolean connected;
                try {
                    connected = initializeUsbPrinter().findPrinter();
                } catch (FiscalException e) {
                    // clear() sets printer.transport to null, so the next initializeUsbPrinter()
                    // builds a new transport instead of reusing the one that failed.
                    clear();
                    try {
                        connected = initializeUsbPrinter().findPrinter();
                    } catch (FiscalException e1) {
                        Log.debugWithException("RSObvimexPrinter", "RS Printer USB exception connecting", e);
                        ErrorsAndCallbacks.logError("Error connecting to printer", e);
                        connected = false;
                    }
                }
                return connected;
            }
            default: {
                boolean connected;
                try {
                    connected = initializeSerialPrinter().ensureConnected();
                } catch (PrinterIoException e) {
                    try {
                        connected = initializeSerialPrinter().ensureConnected();
                    } catch (PrinterIoException e1) {
                        Log.debugWithException("RSObvimexPrinter", "RS Printer USB exception connecting", e);
                        ErrorsAndCallbacks.logError("Error connecting to printer", e);
                        connected = false;
                    }
                }
                return connected;
            }
        }
    }

    @Override
    public void printText(String text) {
    }

    @Override
    public void refresh() {
        // Type 21 reads the status and logs every PrinterErrorCode and any response text at level
        // 3. Other types send command 88 and log the reply bytes decoded with the platform default
        // charset. Errors are logged only.
        switch (type) {
            case 21:
                try {
                    PrintHelper statusResult = ((RsUsbPrinter) delegate).readStatus();
                    Iterator iterator = ((HashSet) statusResult.first).iterator();

                    while (iterator.hasNext()) {
                        Log.log(3, "RSObvimexPrinter", "printer status: " + ((PrinterErrorCode) iterator.next()).name());
                    }

                    if (statusResult.second != null) {
                        Log.log(3, "RSObvimexPrinter", "printer response: " + (String) statusResult.second);
                    }

                } catch (PrinterException e) {
                    Log.debugWithException("RSObvimexPrinter", "Printer exception printing RS daily report", e);
                    ErrorsAndCallbacks.logError("Error printing daily report", e);
                } catch (FiscalException e) {
                    Log.debugWithException("RSObvimexPrinter", "USB exception printing RS daily report", e);
                    ErrorsAndCallbacks.logError("Error printing daily report", e);
                }
                return;
            default:
                try {
                    PrinterSession printer = (PrinterSession) delegate;
                    byte[] command = CommandBuilder.buildCommand((byte) 88, null);
                    byte[] statusResult = (byte[]) PrinterSession.parseResponse(((UsbTransport) printer.tertiary).sendWithPermission(command)).secondary;

                    if (statusResult != null) {
                        Log.log(3, "RSObvimexPrinter",
                                "printer response: ".concat(new String(statusResult, Charset.defaultCharset())));
                    }

                } catch (PrinterErrorException e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Printer exception printing RS daily report", e);
                    ErrorsAndCallbacks.logError("Error printing daily report", e);
                } catch (PrinterIoException e) {
                    Log.debugWithException("RSObvimexPrinter", "USB exception printing RS daily report", e);
                    ErrorsAndCallbacks.logError("Error printing daily report", e);
                }
                return;
        }
    }

    @Override
    public void printImage(Bitmap image, boolean sdRemove) {
    }

    @Override
    public void printLines(int number) {
    }

    @Override
    public void finish() {
        // A failed test page returns early, so ready keeps its previous value.
        switch (type) {
            case 21:
                try {
                    ((RsUsbPrinter) delegate).printTestPage();
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception printing test print from RS printer", e);
                    ErrorsAndCallbacks.logError("Error printing test print", e);
                    return;
                }
                RsPrinterAdapter.ready = true;
                return;
            default:
                return;
        }
    }

    /**
     * Copies the InputStream in data into file through a 64 KiB buffer borrowed from the ArrayPool
     * in delegate. It returns true only when every byte is written and the output stream closes;
     * the input stream is left open for the caller.
     */
    @Override
    public boolean encode(Object data, File file, Options options) {
        InputStream stream = (InputStream) data;
        ArrayPool arrayPool = (ArrayPool) delegate;
        byte[] buffer = (byte[]) arrayPool.get(65536, byte[].class);

        boolean success = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int read;
            // read returns -1 at end of stream, and each write copies only the bytes just read, so
            // a short final chunk never writes stale buffer contents.
            while ((read = stream.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            // Closing inside the try makes a failed flush count as failure. The second close in
            // finally has no effect on an already closed FileOutputStream.
            os.close();

            success = true;
        } catch (IOException e) {
            if (android.util.Log.isLoggable("StreamEncoder", 3)) {
                android.util.Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Closing failures are ignored.
                }
            }
            // The buffer goes back to the pool on every path, whether the copy succeeded or
            // failed.
            arrayPool.put(buffer);
        }
        return success;
    }

    @Override
    public void addPayments(BigDecimal... payments) {
        // Only non-USB types pass the payment amounts to the session, and type 21 ignores them.
        // Errors are logged only.
        switch (type) {
            case 21:
                break;
            default:
                try {
                    ((PrinterSession) delegate).printAmounts(payments);
                    break;
                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter",
                            "Exception uploading taxes", e);
                    ErrorsAndCallbacks.logError("Exception uploading taxes", e);
                    break;
                }
        }
    }

    // This factory makes its models only from creation extras, through createWithExtras().
    @Override
    public BaseViewModel create(Class modelClass) {
        throw new UnsupportedOperationException("This factory needs the creation extras: use u()");
    }

    @Override
    public BaseViewModel createWithExtras(Class aModelClass, Extras extras) {
        // Scans every InitializerEntry for one whose modelClass equals the requested class and
        // returns a new SavedStateHandlesModel on a match. With no match, it reports the class
        // name and returns null.
        InitializerEntry[] initializers = (InitializerEntry[]) delegate;

        SavedStateHandlesModel resource = null;
        for (InitializerEntry entry : initializers) {
            if (entry.modelClass.equals(aModelClass)) {
                resource = new SavedStateHandlesModel();
            }
        }

        if (resource != null) {
            return resource;
        }

        ErrorReporter.report("No initializer set for given class ".concat(aModelClass.getName()));

        return null;
    }

    @Override
    public ModelLoader build(MultiModelLoaderFactory multiFactory) {
        // Type 23 serves data URLs through DataUrlLoader's stream factory. Every other type must
        // hold an adapter whose own delegate is a ModelCache, as type 28 does, or the casts throw
        // ClassCastException.
        switch (type) {
            case 23:
                return new DataUrlLoader.StreamFactory().build(multiFactory);
            default:
                return new HttpGlideUrlLoader((ModelCache) ((RsPrinterAdapter) delegate).delegate);
        }
    }

    @Override
    public void teardown() {
    }

    /**
     * Hands the message to the main executor of the JournalOpenActivity held by the DeferredTask
     * in delegate. It is wrapped in a type-6 ResultDispatcher together with this adapter, so the
     * message is handled on the main thread rather than on the caller's.
     */
    @Override
    public void onMessage(String message) {
        ((JournalOpenActivity) ((DeferredTask) delegate).getTarget()).getMainExecutor().execute(new ResultDispatcher(6, this, message));
    }

    @Override
    public void clear() {
        // Type 21 releases USB resources in order: it unregisters the receiver (a missing one is
        // only logged), releases the interface before closing the connection, clears the device
        // fields and stops its worker, then resets the transport and detaches it from the printer.
        // The null transport makes the next initializeUsbPrinter() create a new one. Other types
        // do nothing.
        switch (type) {
            case 21: {
                RsUsbPrinter printer = (RsUsbPrinter) delegate;
                UsbTransport transport = (UsbTransport) printer.transport;
                try {
                    transport.context.unregisterReceiver((DeviceEventReceiver) transport.pendingData);
                } catch (Exception e) {
                    Logger.warn("Destroying UsbManager but no usbReceiver found to unregister.", new Object[0], e);
                }
                FinishInvoiceViewModel device = (FinishInvoiceViewModel) transport.session;
                if (device != null) {
                    UsbDeviceConnection connection = (UsbDeviceConnection) device.futures;
                    if (connection != null) {
                        connection.releaseInterface((UsbInterface) device.insurance);
                        ((UsbDeviceConnection) device.futures).close();
                    }
                    device.insurance = null;
                    device.helper = null;
                    device.executor = null;
                    device.futures = null;
                    device.startWorker(false);
                }
                transport.session = null;
                transport.usbManager = null;
                transport.permissionGranted = false;
                transport.context = null;
                transport.pendingData = null;
                printer.transport = null;
                return;
            }
            default:
                return;
        }
    }

    @Override
    public ItemHelper getItem(int i) throws ObvimexException {
        // Type 21 reads the product at PLU i from the USB printer, while other types wait 500 ms
        // and read the Article from the session. Both return null when the printer has no product
        // there, otherwise a new ItemHelper(6), and wrap any failure in an ObvimexException naming
        // the PLU.
        switch (type) {
            case 21:
                try {
                    TaggedAction productResult = ((RsUsbPrinter) delegate).readProduct(i);

                    ItemHelper item = new ItemHelper(6);
                    ProductSearchTask rsProduct = (ProductSearchTask) productResult.target;
                    if (rsProduct == null) {
                        item = null;
                    } else {
                        MoneyAmount price = new MoneyAmount((BigDecimal) rsProduct.categoryId);
                        String vatGroup = ((ByteCode) rsProduct.wrapper).name();
                    }

                    return item;

                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter", "Exception getting product data for PLU: " + String.valueOf(i) + " from RS printer", e);
                    throw new ObvimexException("Error getting product data for PLU: " + String.valueOf(i) + " from printer", e);
                }
            default:
                try {
                    SystemClock.sleep(500L);
                    Article rsProduct = ((PrinterSession) delegate).readArticle(i);

                    ItemHelper item = new ItemHelper(6);
                    if (rsProduct == null) {
                        item = null;
                    } else {
                        MoneyAmount price = new MoneyAmount((BigDecimal) rsProduct.price);
                        String vatGroup = ((ItemUnit) rsProduct.taxGroup).name();
                    }

                    return item;

                } catch (Exception e) {
                    Log.debugWithException("RSObvimexPrinter", "Exception getting product data for PLU: " + String.valueOf(i) + " from RS printer", e);
                    throw new ObvimexException("Error getting product data for PLU: " + String.valueOf(i) + " from printer", e);
                }
        }
    }

    public RsPrinterAdapter(Object delegate, int type) {
        // Stores type and delegate exactly as given, without the per-type setup of the
        // one-argument constructor.
        this.type = type;
        this.delegate = delegate;
    }

    public RsPrinterAdapter(int type, boolean unused) {
        // Leaves delegate null; createPrinter and getInstance use this form and set delegate
        // themselves afterwards.
        this.type = type;
    }

    public RsPrinterAdapter(CropImageView view, CropImageView cropImageView) {
        // Type 5 keeps the second crop view; the first argument is not stored.
        type = 5;
        this.delegate = cropImageView;
    }

    public RsPrinterAdapter(Context context) {
        // Type 14 holds the config that DefaultEmojiCompatConfig.create finds for this context,
        // which may be null when no emoji font provider is available.
        type = 14;
        delegate = DefaultEmojiCompatConfig.create(context);
    }

    // Stores the coefficients without leading zeros, followed by the given number of zero slots
    public RsPrinterAdapter(int[] coefficients, int padding) {
        // For example, {0, 0, 3, 5} with padding 2 becomes {3, 5, 0, 0}, which multiplies the
        // polynomial by x squared. An all-zero input with padding 0 becomes an empty array, which
        // remainder() returns at once as shorter than any non-empty divisor.
        type = 0;
        int start;
        for (start = 0; start < coefficients.length && coefficients[start] == 0; start++) {
        }
        delegate = new int[coefficients.length - start + padding];
        System.arraycopy(coefficients, start, (int[]) delegate, 0, coefficients.length - start);
    }

    public RsPrinterAdapter(TextView view) {
        // Type 9 wraps the TextView in an EmojiTextViewHelper.
        type = 9;
        delegate = new EmojiTextViewHelper(view);
    }

    public RsPrinterAdapter(EditText text) {
        // Type 8 wraps the EditText in a TypedHolder2.
        type = 8;
        delegate = new TypedHolder2(text);
    }

    /**
     * API level 25 and above uses InputContentInfoCompat. Older releases use a type-15 PrinterSession.
     */
    public RsPrinterAdapter(Uri uri, ClipDescription description, Uri linkUri) {
        type = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            delegate = new InputContentInfoCompat(uri, description, linkUri);
        } else {
            delegate = new PrinterSession(uri, description, linkUri, 15);
        }
    }
}
