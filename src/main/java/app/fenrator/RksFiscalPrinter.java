/*
 * Adapts a Bluetooth fiscal printer to the cash-register contract. Most operations first call
 * ensureConnected, which logs connection failures instead of throwing, then verifyVatNumber, then
 * one adapter or delegate command on the BluetoothConnection held in target. A VAT mismatch
 * surfaces as ObvimexException. Other failures are either logged, or wrapped into that exception
 * where the caller needs to know about them, as in addProduct and getItem. The static
 * dailyReportPrinted flag is shared by all instances: finish sets it, clear resets it, and
 * isOpenJournal reads it. The same target and busy fields also serve isRtlText, where target is a
 * text direction heuristic, and runQueued, where it is a Handler.
 */
package app.fenrator;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.core.text.TextDirectionHeuristicCompat;
import fiscal.rs.FiscalItem;
import androidx.room.SelectionState;

import app.bill.ItemHelper;
import app.bluetooth.NoBluetoothException;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.syratra.AppUtils;
import app.device.DeviceInfo2;
import app.enums.CategoryCode;
import app.fiscal2.MoneyAmount;
import app.fiscal4.BluetoothConnection;
import app.fiscal4.BluetoothConnectionException;
import app.fiscal4.BluetoothDeviceException;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;
import app.fiscal4.InvalidAddressException;
import app.error.PrinterProtocol;
import com.bumptech.glide.load.engine.Resource;
import app.checks.Checks;

import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.xml.security.stax.ext.ErrorsAndCallbacks;

public final class RksFiscalPrinter implements CashRegisterContract {

    /**
     * The flag is static, so one value is shared by every instance. It is volatile so that a write
     * on one thread is seen by readers on others.
     */
    public static volatile boolean dailyReportPrinted;

    /**
     * The product's tax group must map to exactly one Tax row. Zero rows or more than one row
     * raise AppException; otherwise the result is that tax's category code.
     */
    public static CategoryCode getTaxType(Product product) throws AppException {
        List<Tax> results = Tax.queryByTaxGroupId(product.tax_group_id);
        if (results.size() > 1) {
            throw new AppException("Multiple taxes on items not allowed");
        } else if (results.size() == 0) {
            throw new AppException("Items must have tax");
        } else {
            return results.get(0).getKOTaxType();
        }
    }

    public Object target;
    /**
     * busy has three roles. It enables tax-slot lookup in addProduct, marks an inline recycle in
     * runQueued, and is the fallback answer in isRtlText.
     */
    public boolean busy;

    /**
     * The field is typed Object, so the target (a BluetoothConnection, a text direction heuristic or a
     * Handler) is cast to its type by the methods that use it.
     */
    public RksFiscalPrinter(Object target, boolean busy) {
        this.target = target;
        this.busy = busy;
    }

    @Override
    public boolean isOpenJournal() {
        return dailyReportPrinted;
    }

    @Override
    public void setSetting(String name, String description) {
        // Connecting and the VAT check run outside the try, so their exceptions reach the caller.
        // Only failures of the display commands are logged.
        ensureConnected();
        verifyVatNumber();
        try {
            DeviceInfo2 device = (DeviceInfo2) ((BluetoothConnection) target).adapter.delegate;
            // Command 47 carries name and command 35 carries description. Because both sit in one
            // try, a failure on the first skips the second.
            device.sendCommand(47, name);
            device.sendCommand(35, description);
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception showing text on printer display", e);
            ErrorsAndCallbacks.logError("Error showing information on printer display", e);
        }
    }

    @Override
    public void clearCart() {
        AppUtils.generateMissingPlus();
    }

    @Override
    public void resetCart() {
    }

    /**
     * When the is_debug check returns false, the trimmed company_oib setting must equal the
     * printer's VAT number. A mismatch, or an IOException while reading it, raises
     * ObvimexException. The callers rethrow that exception rather than swallow it.
     */
    public void verifyVatNumber() {
        Date configDate = FiscalConfig.croatiaDeadline;
        String companyVatNumber = ConfigStore.getString("company_oib").trim();
        try {
            // The debug check comes first, so when it returns true the printer is never asked for
            // its VAT number.
            if (!com.bumptech.glide.QueryHelpers.H("is_debug")
                    && !companyVatNumber.equals(((BluetoothConnection) target).adapter.readTaxRegistrationNumber())) {
                throw new ObvimexException("Printer and Application VAT numbers are not the same");
            }
        } catch (IOException e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception getting VAT number", e);
            throw new ObvimexException("Printer and Application VAT numbers are not the same");
        }
    }

    /**
     * A connect is attempted only when not already connected. Every listed failure is logged and
     * swallowed, so the caller continues whether or not the link came up.
     */
    public void ensureConnected() {
        if (!((BluetoothConnection) target).connected) {
            try {
                ((BluetoothConnection) target).connect();   // Try to auto connect
            } catch (NoBluetoothException e2) {
                Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception no bluetooth device", e2);
                ErrorsAndCallbacks.logError("Error bluetooth not supported", e2);
            } catch (BluetoothConnectionException e) {
                Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception bluetooth not supported", e);
                ErrorsAndCallbacks.logError("Error bluetooth not supported", e);
            } catch (BluetoothDeviceException e) {
                Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception BT disabled", e);
                ErrorsAndCallbacks.logError("Error bluetooth disabled", e);
            } catch (InvalidAddressException e) {
                Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception invalid BT address", e);
                ErrorsAndCallbacks.logError("Error connecting to Bluetooth", e);
            } catch (IOException e) {
                Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception communicating with printer", e);
                ErrorsAndCallbacks.logError("Error in BT communication", e);
            }
        }
    }

    public boolean isBusy() {
        return busy;
    }

    @Override
    public String getDisplayName() {
        return ((BluetoothConnection) target).address;
    }

    @Override
    public boolean isValid() {
        return ((BluetoothConnection) target).connected;
    }

    /**
     * A ObvimexException from the VAT check propagates. Any other error while cancelling is
     * only logged.
     */
    @Override
    public void close2() {
        // The order is connect, then VAT check, then the adapter's processPayment. An
        // ObvimexException is rethrown as is, and anything else is only logged.
        try {
            ensureConnected();
            verifyVatNumber();
            ((BluetoothConnection) target).adapter.processPayment();
        } catch (ObvimexException e) {
            throw e;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception canceling started invoice", e);
            ErrorsAndCallbacks.logError("Error fixing printer status", e);
        }
    }

    @Override
    public ArrayList getItems() {
        // These calls sit outside the try, so a VAT mismatch propagates. Failures while reading
        // the firmware info are logged, and the method then returns null.
        ensureConnected();
        verifyVatNumber();
        try {
            SelectionState info = ((BluetoothConnection) target).adapter.readFirmwareInfo();
            ArrayList itemStringList = new ArrayList();
            // copy of the info keys; stays empty when there are none
            int count = info.position;
            String[] keys;
            if (count > 0) {
                keys = new String[count];
                System.arraycopy((String[]) info.first, 0, keys, 0, count);
            } else {
                keys = new String[0];
            }
            for (String k : keys) {
                // Each entry becomes one "key: value" line, in key order.
                itemStringList.add(k + ": " + info.get(k));
            }
            return itemStringList;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception showing text on printer display", e);
            ErrorsAndCallbacks.logError("Error showing information on printer display", e);
        }
        // null means the read failed. A printer that reports no keys yields an empty list instead.
        return null;
    }

    @Override
    public void save() {
        try {
            ensureConnected();
            verifyVatNumber();
            DeviceInfo2 device = (DeviceInfo2) ((BluetoothConnection) target).adapter.delegate;
            // Sends command 107 with the argument "DA". A VAT mismatch is rethrown, while other
            // failures are only logged.
            device.sendCommand(107, "D" + "A");
        } catch (ObvimexException e) {
            throw e;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception deleting products", e);
            ErrorsAndCallbacks.logError("Error deleting products", e);
        }
    }

    /**
     * Uploads one product. The name is cleaned and capped, the tax slot is chosen, and the record
     * is sent. Any upload exception becomes ObvimexException.
     */
    @Override
    public void addProduct(Product product) {
        // The product's RSItemData row supplies the PLU used as the printer's item number.
        RSItemData rsItemData = RSItemData.queryByProduct(product.id);
        // Only Č and č are replaced, with C and c; every other character passes through unchanged.
        String productName = product.name.replace("Č", "C").replace("č", "c");
        // Example: a 40-character name keeps its first 32 characters; names of 32 or fewer are
        // left as they are.
        if (productName.length() > 32)
            productName = productName.substring(0, 32); // max char limit of the printer
        // Slot 3 is kept whenever busy is false, because tax lookup then never runs.
        int taxId = 3;

        // Mapping of the tax category to a slot: B gives 2, C gives 3, D through H give 4 through
        // 8, and A or any other category gives 1. Example: category F first sets 1, then 6.
        if (busy) {
            try {
                CategoryCode taxType = getTaxType(product);
                if (taxType == CategoryCode.B)
                    taxId = 2;
                else
                    taxId = 1;
                if (taxType == CategoryCode.C)
                    taxId = 3;
                if (taxType == CategoryCode.D)
                    taxId = 4;
                if (taxType == CategoryCode.E)
                    taxId = 5;
                if (taxType == CategoryCode.F)
                    taxId = 6;
                if (taxType == CategoryCode.G)
                    taxId = 7;
                if (taxType == CategoryCode.H)
                    taxId = 8;
            } catch (Exception e) {
                // An AppException for zero or several taxes becomes ObvimexException, so the
                // upload stops before anything is sent.
                Log.debugWithException("RKSObvimexPrinter", "Exception parsing tax for product " + product.name + " for KO printer", e);
                throw new ObvimexException("Exception parsing tax for product " + product.name + " for KO printer", e);
            }
        }

        // product record sent to the printer
        int plu = rsItemData.plu;
        // The price is rounded to cents, and each product is sent as quantity one in department
        // group 1.
        MoneyAmount price = product.price_with_tax.roundToCents();
        BigDecimal quantity = BigDecimal.ONE;
        FiscalItem item = new FiscalItem();
        item.taxGroup = taxId;
        item.plu = plu;
        item.departmentGroup = 1;
        item.unitPrice = price;
        item.quantity = quantity;
        item.itemName = productName;

        try {
            ensureConnected();
            verifyVatNumber();
            // An errorCode of "F" is only logged; the method returns normally and the caller is
            // not told that the upload failed.
            if ("F".equals(((BluetoothConnection) target).adapter.buildSaleCommand(item).get("errorCode")))
                Log.error("RKSObvimexPrinter", "RKS Printer failed uploading product: " + productName);
        } catch (ObvimexException e) {
            throw e;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception uploading product: " + productName, e);
            throw new ObvimexException("Error uploading product: " + productName, e);
        }
    }

    @Override
    public void setThumbnail(Bitmap thumbnail) {
    }

    @Override
    public void setPeriod(Date startDate, Date endDate) {

    }

    @Override
    public boolean connect() {
        // The connection's address is reset from the printer_address setting when it is null or
        // differs from that setting. The boolean from connect is returned, and any exception
        // yields false.
        BluetoothConnection connection = (BluetoothConnection) target;
        try {
            String address = connection.address;
            if (address != null) {
                Date configDate = FiscalConfig.croatiaDeadline;
                if (!address.equals(ConfigStore.getString("printer_address"))) {
                    Date currentConfigDate = FiscalConfig.croatiaDeadline;
                    connection.setAddress(ConfigStore.getString("printer_address"));
                }
            } else {
                Date configDate = FiscalConfig.croatiaDeadline;
                connection.setAddress(ConfigStore.getString("printer_address"));
            }
            return connection.connect();
        } catch (NoBluetoothException e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception connecting - no bluetooth", e);
            ErrorsAndCallbacks.logError("Bluetooth not supported", e);
        } catch (BluetoothConnectionException e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception connecting - bluetooth not supported", e);
            ErrorsAndCallbacks.logError("Bluetooth not supported", e);
        } catch (BluetoothDeviceException e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception connecting - bluetooth disabled", e);
            ErrorsAndCallbacks.logError("Bluetooth disabled", e);
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception connecting", e);
            ErrorsAndCallbacks.logError("Error connecting to printer", e);
        }
        return false;
    }

    /**
     * Precondition: a non-null text and 0 <= size <= length; otherwise Checks.invalidArgument is
     * called and false is returned. Only the first size characters are scanned, stopping at the
     * first one that decides the direction.
     */
    public boolean isRtlText(CharSequence charSequence, int size) {
        if (charSequence != null && size >= 0 && charSequence.length() - size >= 0) {
            TextDirectionHeuristicCompat heuristic = (TextDirectionHeuristicCompat) this.target;
            if (heuristic == null) {
                // A null target returns busy without looking at the text.
                return isBusy();
            }
            // 0 = right-to-left, 1 = left-to-right, 2 = not decided yet
            int result = 2;
            for (int i = 0; i < size && result == 2; i++) {
                // Directionality uses java.lang.Character codes: 0 is left-to-right, 1 and 2 are
                // the right-to-left kinds, 14 and 15 are the left-to-right embedding and override,
                // and 16 and 17 are the right-to-left ones.
                byte directionality = Character.getDirectionality(charSequence.charAt(i));
                if (directionality != 0) {
                    if (directionality == 1 || directionality == 2) {
                        result = 0;
                        continue;
                    }
                    switch (directionality) {
                        case 14:
                        case 15:
                            break;
                        case 16:
                        case 17:
                            result = 0;
                            continue;
                        default:
                            // Weak or neutral characters, such as digits or spaces, leave the
                            // result undecided, so scanning continues.
                            result = 2;
                            continue;
                    }
                }
                // Reached for code 0 and for codes 14 and 15, which break out of the switch.
                // Example: "abc" decides left-to-right at 'a', so the method returns false.
                result = 1;
            }
            if (result != 0) {
                if (result != 1) {
                    // No character decided the direction, as in a digits-only text, so the busy
                    // flag is the answer.
                    return isBusy();
                }
                return false;
            }
            return true;
        }
        Checks.invalidArgument();
        return false;
    }

    @Override
    public void refresh() {
        // The order is connect, then VAT check, then readClosureData. A VAT mismatch is rethrown,
        // and other failures are only logged.
        try {
            ensureConnected();
            verifyVatNumber();
            ((BluetoothConnection) target).adapter.readClosureData();
        } catch (ObvimexException e) {
            throw e;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception printing daily report", e);
            ErrorsAndCallbacks.logError("Error printing daily report", e);
        }
    }

    public synchronized void runQueued(Resource resource, boolean force) {
        // The method is synchronized, so busy cannot change between the test and the set. Only
        // when idle and not forced is the resource recycled inline, with busy held true during the
        // call.
        if (!busy && !force) {
            busy = true;
            resource.recycle();
            busy = false;
        } else {
            ((Handler) target).obtainMessage(1, resource).sendToTarget();
        }
    }

    @Override
    public void finish() {
        try {
            // There is no VAT check here. The flag is set only after command 71, with an empty
            // argument, returns without throwing.
            ensureConnected();
            ((PrinterProtocol) ((BluetoothConnection) target).adapter.delegate).sendCommand(71, "");
            dailyReportPrinted = true;
        } catch (ObvimexException e) {
            throw e;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "RKS Printer exception printing daily report", e);
            ErrorsAndCallbacks.logError("Error printing daily report", e);
        }
    }

    @Override
    public void addPayments(BigDecimal... payments) {
    }

    @Override
    public void clear() {
        // The shared flag is reset for every instance before this connection disconnects.
        dailyReportPrinted = false;
        ((BluetoothConnection) target).disconnect();
    }

    /**
     * Returns null when the printer has no product for this PLU. A zero item.taxGroup throws
     * NullPointerException (throw null). The catch wraps that and every other failure into
     * ObvimexException naming the PLU.
     */
    @Override
    public ItemHelper getItem(int plu) {
        // Connecting and the VAT check run outside the try, so their failures are not wrapped with
        // the PLU message.
        ensureConnected();
        verifyVatNumber();
        try {
            FiscalItem item = ((BluetoothConnection) target).adapter.readItemByPlu(plu);
            if (item == null)
                return null;

            ItemHelper r = new ItemHelper(6);
            new MoneyAmount((BigDecimal) item.unitPrice);
            if (item.taxGroup == 0) {
                throw null;
            }
            return r;
        } catch (Exception e) {
            Log.debugWithException("RKSObvimexPrinter", "Exception getting product data for PLU: " + String.valueOf(plu) + " from KO printer", e);
            throw new ObvimexException("Error getting product data for PLU: " + String.valueOf(plu) + " from printer", e);
        }
    }

    /**
     * Leaves target null and busy false. Of the methods shown, only isRtlText checks for a null
     * target.
     */
    public RksFiscalPrinter() {
    }
}
