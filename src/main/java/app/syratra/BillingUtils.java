/*
 * Static helpers for a point-of-sale billing app: reversing (storno) saved invoices, exporting
 * entities to JSON with local ids swapped for uids, building a Java PublicKey from an SSH key
 * string, looking up cursor columns, and small numeric, character and array checks. The four
 * cancel methods share one path. Each validates the source invoice and returns 0 after showing an
 * error if it fails. Otherwise it opens a DbSession transaction, clones the source into a negated
 * copy, links the two, calls copyNegatedItems, updates the warehouse and returns the new invoice
 * id. putJsonArray relies on replaceIdsWithUids, and getColumnIndexOrThrow builds on
 * findColumnIndex. The instance methods are callbacks that subclasses implement or override.
 */
package app.syratra;

import app.holder.ErrorReporter;

import android.database.Cursor;
import android.os.Build;
import android.util.Base64;
import android.view.View;

import androidx.emoji2.text.Quadruple;

import app.config.FiscalConfig;
import app.core.AppException;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.logic.BusinessHelper;
import app.print.PrinterSession;
import app.ssh.KeyFormatException;
import app.ssh.SshKeyReader;
import app.text.StringUtils;
import app.util.FormatUtils;
import app.vat.VatValidator;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.ItemType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PostCode;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public abstract class BillingUtils {
    /**
     * Reverses an input invoice by saving a negated copy, and returns the copy's id. Returns 0
     * when the type is rejected or the invoice is already canceled; in those cases nothing is
     * written.
     */
    public static long cancelInputInvoice(Invoice inputInvoice) throws CloudJsonException {
        long stornoInvoiceId = 0L;
        Log.log(android.util.Log.DEBUG, "Billing", "stornoInputInvoice start");
        // Postable document types are refused here; every other type may be reversed by this
        // method.
        if (DocumentType2.isPostable(inputInvoice.invoice_type)) {
            ErrorReporter.showError(R.string.error_invoice_invalid_type);
        } else if (inputInvoice.is_canceled) {
            ErrorReporter.showError(R.string.error_invoice_already_canceled);
        } else {
            // All writes below share one transaction, so the new invoice, the link back to the
            // source, the copied rows and the warehouse update are committed together.
            DbSession.beginTransaction2();
            try {
                // The copy starts from every field of the source. Only the fields set below
                // differ, so any field not reset here carries over unchanged.
                Invoice cancelInvoice = new Invoice(inputInvoice);
                cancelInvoice.invoice_uid = FormatUtils.generateUid();
                cancelInvoice.user_id = PrinterSession.getOrLoadUser().id;
                cancelInvoice.invoice_uts = new Date();
                // Totals change sign so the two documents sum to zero, for example 120.00 becomes
                // -120.00. A null total becomes ZERO instead of failing on negate().
                cancelInvoice.total_amount = inputInvoice.total_amount != null ? inputInvoice.total_amount.negate() : MoneyAmount.ZERO;
                cancelInvoice.total_tax = inputInvoice.total_tax != null ? inputInvoice.total_tax.negate() : MoneyAmount.ZERO;
                cancelInvoice.total_amount_with_tax = inputInvoice.total_amount_with_tax != null ? inputInvoice.total_amount_with_tax.negate() : MoneyAmount.ZERO;
                // Number and fiscal codes are cleared so that makeInvoiceNumber below assigns a
                // fresh number, and the copy does not reuse the source's codes.
                cancelInvoice.invoice_num = null;
                cancelInvoice.jir_code = null;
                cancelInvoice.zki_code = null;
                cancelInvoice.is_warehouse_updated = false;
                cancelInvoice.is_canceled = true;
                cancelInvoice.is_printed = false;
                cancelInvoice.is_paid = false;
                cancelInvoice.makeInvoiceNumber();
                // Saved before anything links to it, because the id it receives is needed by
                // canceled_by_invoice_id and by the copied item, tax and payment rows.
                cancelInvoice.save();
                inputInvoice.canceled_by_invoice_id = cancelInvoice.id;
                inputInvoice.is_canceled = true;
                inputInvoice.save();
                // Needs both invoices saved, since rows are queried by the source id and
                // re-parented to the copy's id.
                copyNegatedItems(inputInvoice, cancelInvoice);
                // The note is built only after the negated rows exist, and a second save stores
                // it.
                cancelInvoice.note = com.bumptech.glide.QueryHelpers.stornoNote(cancelInvoice, false);
                cancelInvoice.save();
                BusinessHelper.updateWarehouseByInputInvoice(cancelInvoice.id);
                // Reached only when no step above threw. An exception skips it and propagates
                // after the finally block runs.
                DbSession.setTransactionSuccessful2();
                stornoInvoiceId = cancelInvoice.id;
            } finally {
                // Runs on success and on failure alike, so the transaction opened above is always
                // ended and the end is always logged.
                DbSession.endTransaction();
                Log.log(android.util.Log.DEBUG, "Billing", "stornoInputInvoice end");
            }
        }
        return stornoInvoiceId;
    }

    /**
     * Same reversal flow as cancelInputInvoice, but only for INTERNAL and CASH_RECEIPT documents.
     * Returns the new invoice id, or 0 after showing an error.
     */
    public static long cancelFenraTor (Invoice fenraTor) throws CloudJsonException {
        long cancelInvoiceId = 0L;
        Log.log(android.util.Log.DEBUG, "Billing", "stornoFenraTor start");
        if (fenraTor.invoice_type != DocumentType2.INTERNAL && fenraTor.invoice_type != DocumentType2.CASH_RECEIPT) {
            ErrorReporter.showError(R.string.error_invoice_invalid_type);
        } else if (fenraTor.is_canceled) {
            ErrorReporter.showError(R.string.error_invoice_already_canceled);
        } else {
            DbSession.beginTransaction2();
            try {
                Invoice cancelInvoice = new Invoice(fenraTor);
                cancelInvoice.invoice_uid = FormatUtils.generateUid();
                cancelInvoice.user_id = PrinterSession.getOrLoadUser().id;
                cancelInvoice.invoice_uts = new Date();
                cancelInvoice.total_amount = fenraTor.total_amount != null ? fenraTor.total_amount.negate() : MoneyAmount.ZERO;
                cancelInvoice.total_tax = fenraTor.total_tax != null ? fenraTor.total_tax.negate() : MoneyAmount.ZERO;
                cancelInvoice.total_amount_with_tax = fenraTor.total_amount_with_tax != null ? fenraTor.total_amount_with_tax.negate() : MoneyAmount.ZERO;
                cancelInvoice.invoice_num = null;
                cancelInvoice.jir_code = null;
                cancelInvoice.zki_code = null;
                cancelInvoice.is_warehouse_updated = false;
                cancelInvoice.is_canceled = true;
                cancelInvoice.is_printed = false;
                cancelInvoice.is_paid = false;
                cancelInvoice.makeInvoiceNumber();
                cancelInvoice.save();
                fenraTor.canceled_by_invoice_id = cancelInvoice.id;
                fenraTor.is_canceled = true;
                fenraTor.save();
                copyNegatedItems(fenraTor, cancelInvoice);
                cancelInvoice.note = com.bumptech.glide.QueryHelpers.stornoNote(cancelInvoice, false);
                cancelInvoice.save();
                // This variant passes the invoice object to the warehouse update rather than its
                // id.
                BusinessHelper.updateWarehouseByInvoice(cancelInvoice);
                DbSession.setTransactionSuccessful2();
                cancelInvoiceId = cancelInvoice.id;
            } finally {
                DbSession.endTransaction();
                Log.log(android.util.Log.DEBUG, "Billing", "stornoFenraTor end");
            }
        }
        return cancelInvoiceId;
    }
    /**
     * Reverses an issued INVOICE or VKR document and returns the storno invoice id, or 0 when any
     * check fails. It adds journal, user, tax-number and country rules on top of the shared cancel
     * flow.
     */
    public static long cancelOutputInvoice(Invoice outputInvoice) throws CloudJsonException {
        long cancelInvoiceId = 0L;
        Log.log(android.util.Log.DEBUG, "Billing", "stornoOutputInvoice start");
        // Checks run in this order: document type, already canceled, then (Slovenia only) any item
        // with a returned_quantity above zero. Partial returns therefore block a full storno
        // there.
        if (outputInvoice.invoice_type != DocumentType2.INVOICE && outputInvoice.invoice_type != DocumentType2.VKR) {
            ErrorReporter.showError(R.string.error_invoice_invalid_type);
        } else if (outputInvoice.is_canceled) {
            ErrorReporter.showError(R.string.error_invoice_already_canceled);
        } else if (FiscalConfig.getCountry() == Country2.SLOVENIA &&
                outputInvoice.getInvoiceItems().stream().anyMatch(ii -> ii.returned_quantity != null && ii.returned_quantity.isGreaterThan(MoneyAmount.ZERO))) {
            ErrorReporter.showError(R.string.error_invoice_partial_returns_exist);
        } else {
            // A reversal needs an open journal and a logged-in user. The journal id is written to
            // the storno invoice below.
            Entity activeJournal = Journal.getOpenJournal();
            if (activeJournal == null) {
                ErrorReporter.showError(R.string.error_invoice_cancel_no_journal);
            } else if (PrinterSession.getOrLoadUser() == null) {
                ErrorReporter.showError(R.string.error_invoice_missing_user);
            } else {
                // The operator's tax number is checked against the current country's rules.
                // Croatia stops the cancel, while other countries only log the bad value and go
                // on.
                if (!new VatValidator(FiscalConfig.getCountry()).isValid(PrinterSession.getOrLoadUser().oib)) {
                    if (FiscalConfig.getCountry() == Country2.CROATIA) {
                        ErrorReporter.showError(R.string.error_invoice_invalid_user_oib);
                        // Returns before beginTransaction2, so no transaction is open and none
                        // needs ending.
                        return 0L;
                    }
                    Log.log(android.util.Log.INFO, "Billing", "Porezni broj operatera je krivi: " + PrinterSession.getOrLoadUser().oib);
                }
                DbSession.beginTransaction2();
                try {
                    Invoice cancelInvoice = new Invoice(outputInvoice);
                    cancelInvoice.invoice_uid = FormatUtils.generateUid();
                    cancelInvoice.journal_id = activeJournal.id;
                    cancelInvoice.user_id = PrinterSession.getOrLoadUser().id;
                    cancelInvoice.invoice_uts = new Date();
                    cancelInvoice.total_amount = (outputInvoice.total_amount == null) ? MoneyAmount.ZERO : outputInvoice.total_amount.negate();
                    // Only this cancel path also negates the fee total, with the same null-to-ZERO
                    // rule.
                    cancelInvoice.total_amount_fee = (outputInvoice.total_amount_fee == null) ? MoneyAmount.ZERO : outputInvoice.total_amount_fee.negate();
                    cancelInvoice.total_tax = (outputInvoice.total_tax == null) ? MoneyAmount.ZERO : outputInvoice.total_tax.negate();
                    cancelInvoice.total_amount_with_tax = (outputInvoice.total_amount_with_tax == null) ? MoneyAmount.ZERO : outputInvoice.total_amount_with_tax.negate();
                    cancelInvoice.invoice_num = null;
                    cancelInvoice.jir_code = null;
                    // For Serbia the source's jir_code is kept on the storno invoice as
                    // canceled_invoice_jir_code, while the storno's own jir_code stays null.
                    if (FiscalConfig.getCountry() == Country2.SERBIA)
                        cancelInvoice.canceled_invoice_jir_code = outputInvoice.jir_code;
                    cancelInvoice.zki_code = null;
                    cancelInvoice.is_warehouse_updated = false;
                    cancelInvoice.is_printed = false;
                    cancelInvoice.is_canceled = true;
                    // For Slovenia the storno invoice points back to the invoice it reverses.
                    if (FiscalConfig.getCountry() == Country2.SLOVENIA)
                        cancelInvoice.referenced_invoice_id = outputInvoice.id;
                    cancelInvoice.makeInvoiceNumber();
                    cancelInvoice.save();
                    outputInvoice.canceled_by_invoice_id = cancelInvoice.id;
                    outputInvoice.is_canceled = true;
                    cancelInvoice.is_paid = false;
                    outputInvoice.save();
                    copyNegatedItems(outputInvoice, cancelInvoice);
                    cancelInvoice.note = com.bumptech.glide.QueryHelpers.stornoNote(cancelInvoice, false);
                    cancelInvoice.save();
                    BusinessHelper.updateWarehouseByOutputInvoice(cancelInvoice.id);
                    DbSession.setTransactionSuccessful2();
                    cancelInvoiceId = cancelInvoice.id;
                } finally {
                    DbSession.endTransaction();
                    Log.log(android.util.Log.DEBUG, "Billing", "stornoOutputInvoice end");
                }
            }
        }
        return cancelInvoiceId;
    }

    /**
     * Reverses an INCOMING_RETURN document with the shared cancel flow. Type and canceled checks
     * are nested here rather than chained, but they give the same errors and return 0 the same
     * way.
     */
    public static long cancelIncomingReturn(Invoice incomingReturn) throws CloudJsonException {
        long stornoInvoiceId = 0L;
        Log.log(android.util.Log.DEBUG, "Billing", "stornoIncomingReturn start");
        if (DocumentType2.INCOMING_RETURN == incomingReturn.invoice_type) {
            if (!incomingReturn.is_canceled) {
                DbSession.beginTransaction2();
                try {
                    Invoice cancelInvoice = new Invoice(incomingReturn);
                    cancelInvoice.invoice_uid = FormatUtils.generateUid();
                    cancelInvoice.user_id = PrinterSession.getOrLoadUser().id;
                    cancelInvoice.invoice_uts = new Date();
                    cancelInvoice.total_amount = incomingReturn.total_amount != null ? incomingReturn.total_amount.negate() : MoneyAmount.ZERO;
                    cancelInvoice.total_tax = incomingReturn.total_tax != null ? incomingReturn.total_tax.negate() : MoneyAmount.ZERO;
                    cancelInvoice.total_amount_with_tax = incomingReturn.total_amount_with_tax != null ? incomingReturn.total_amount_with_tax.negate() : MoneyAmount.ZERO;
                    cancelInvoice.invoice_num = null;
                    cancelInvoice.jir_code = null;
                    cancelInvoice.zki_code = null;
                    cancelInvoice.is_warehouse_updated = false;
                    cancelInvoice.is_canceled = true;
                    cancelInvoice.is_printed = false;
                    cancelInvoice.is_paid = false;
                    cancelInvoice.makeInvoiceNumber();
                    cancelInvoice.save();
                    incomingReturn.canceled_by_invoice_id = cancelInvoice.id;
                    incomingReturn.is_canceled = true;
                    incomingReturn.save();
                    copyNegatedItems(incomingReturn, cancelInvoice);
                    cancelInvoice.note = com.bumptech.glide.QueryHelpers.stornoNote(cancelInvoice, false);
                    cancelInvoice.save();
                    // The warehouse is updated through the output-invoice routine, called with the
                    // storno invoice's id.
                    BusinessHelper.updateWarehouseByOutputInvoice(cancelInvoice.id);
                    DbSession.setTransactionSuccessful2();
                    stornoInvoiceId = cancelInvoice.id;
                } finally {
                    DbSession.endTransaction();
                    Log.log(android.util.Log.DEBUG, "Billing", "stornoIncomingReturn end");
                }
            } else {
                ErrorReporter.showError(R.string.error_invoice_already_canceled);
            }
        } else {
            ErrorReporter.showError(R.string.error_invoice_invalid_type);
        }
        return stornoInvoiceId;
    }

    /**
     * Adds a single payment row to cancelInvoice, copied from the first payment of outputInvoice.
     * A null or empty payment list leaves cancelInvoice untouched.
     */
    public static void copyPaymentFromInvoice(Invoice outputInvoice, Invoice cancelInvoice) {
        ArrayList<InvoicePaymentType> originalPaymentTypes = outputInvoice.getPaymentTypes();
        if (originalPaymentTypes != null && !originalPaymentTypes.isEmpty()) {
            // Only the first payment type is copied; further payments on the source are ignored.
            InvoicePaymentType firstPaymentType = originalPaymentTypes.get(0);
            InvoicePaymentType payment = new InvoicePaymentType(firstPaymentType);
            payment.invoice_id = cancelInvoice.id;
            // The amount is the cancel invoice's own gross total rather than the source payment's
            // amount. When that invoice came from a cancel method above, the total is already
            // negated.
            payment.amount = cancelInvoice.total_amount_with_tax != null ? cancelInvoice.total_amount_with_tax : MoneyAmount.ZERO;
            // Change, payment number and timestamp are reset so the copy does not carry the source
            // payment's details.
            payment.return_amount = null;
            payment.payment_number = null;
            payment.invoice_payment_type_uts = new Date();
            cancelInvoice.addInvoicePaymentType(payment);
            cancelInvoice.paid_amount = payment.amount;
            cancelInvoice.save();
        }
    }

    /**
     * Writes negated copies of the source's items, taxes, payments and insurance record under
     * negatedInvoice. Both invoices must already have ids, because rows are read by
     * sourceInvoice.id and written with negatedInvoice.id.
     */
    public static void copyNegatedItems(Invoice sourceInvoice, Invoice negatedInvoice) {
        ArrayList<InvoiceItem> sourceItems = InvoiceItem.queryInvoiceItemsForInvoice(sourceInvoice.id);
        for (InvoiceItem sourceItem : sourceItems) {
            InvoiceItem cancelItem = new InvoiceItem(sourceItem);
            // Each copied item gets a new uid, so it is stored as a separate row and not as an
            // update of the source item.
            cancelItem.invoice_item_uid = FormatUtils.generateUid();
            cancelItem.invoice_id = negatedInvoice.id;
            // Quantity and gross line total change sign, for example 2 at 10.00 becomes -2 and
            // -10.00. A null quantity becomes ZERO.
            cancelItem.quantity = sourceItem.quantity != null ? sourceItem.quantity.negate() : MoneyAmount.ZERO;
            cancelItem.total_price_with_tax = sourceItem.total_price_with_tax.negate();
            cancelItem.save();
        }
        // Tax summary rows are copied with base and tax amounts negated, for example 100.00 and
        // 22.00 become -100.00 and -22.00. Null amounts become ZERO.
        ArrayList<InvoiceTax> sourceTaxes = InvoiceTax.queryInvoiceTaxesForInvoice(sourceInvoice.id);
        for (InvoiceTax sourceTax : sourceTaxes) {
            InvoiceTax cancelTax = new InvoiceTax(sourceTax);
            cancelTax.invoice_tax_uid = FormatUtils.generateUid();
            cancelTax.invoice_id = negatedInvoice.id;
            cancelTax.base_amount = sourceTax.base_amount != null ? sourceTax.base_amount.negate() : MoneyAmount.ZERO;
            cancelTax.tax_amount = sourceTax.tax_amount != null ? sourceTax.tax_amount.negate() : MoneyAmount.ZERO;
            cancelTax.save();
        }
        // Payments are attached through addInvoicePaymentType and stored by the
        // negatedInvoice.save() after the loop, unlike items and taxes, which are saved one by
        // one.
        ArrayList<InvoicePaymentType> originalPaymentTypes = sourceInvoice.getPaymentTypes();
        negatedInvoice.getPaymentTypes();
        for (InvoicePaymentType sourcePayment : originalPaymentTypes) {
            InvoicePaymentType cancelPayment = new InvoicePaymentType(sourcePayment);
            cancelPayment.invoice_id = negatedInvoice.id;
            // A payment of 50.00 with 5.00 returned becomes -50.00 with -5.00 returned. A null
            // return amount stays null.
            cancelPayment.amount = sourcePayment.amount.negate();
            if (sourcePayment.return_amount != null) {
                cancelPayment.return_amount = sourcePayment.return_amount.negate();
            }
            cancelPayment.invoice_payment_type_uts = new Date();
            negatedInvoice.addInvoicePaymentType(cancelPayment);
        }
        negatedInvoice.save();

        //STORNO POTVRDE:
        InvoiceVetInsurance oldInvoiceInsurance = sourceInvoice.getInvoiceVetInsurance();
        // When the source has an insurance record, a new one is created for the negated invoice.
        // Name, policy number and factor are copied and the amount is negated, with null giving
        // ZERO.
        if (oldInvoiceInsurance != null) {
            InvoiceVetInsurance cancelInsurance = new InvoiceVetInsurance(negatedInvoice.id);
            cancelInsurance.insurance_name = oldInvoiceInsurance.insurance_name;
            cancelInsurance.insurance_policy_number = oldInvoiceInsurance.insurance_policy_number;
            cancelInsurance.insurance_amount = oldInvoiceInsurance.insurance_amount != null ? oldInvoiceInsurance.insurance_amount.negate() : MoneyAmount.ZERO;
            cancelInsurance.insurance_factor = oldInvoiceInsurance.insurance_factor;
            cancelInsurance.save();
        }
    }

    /**
     * Formats each byte as two lowercase hex digits. Formatter treats a negative Byte as unsigned,
     * so {10, -1} gives "0aff". An empty array gives "".
     */
    public static String toHexString(byte[] bArray) {
        StringBuilder builder = new StringBuilder(bArray.length * 2);
        for (byte b : bArray) {
            builder.append(String.format("%02x", Byte.valueOf(b)));
        }
        return builder.toString();
    }

    /**
     * Widens an int[] into a new long[]. A long[] is returned as the same array instance, and any
     * other value, including null, yields null.
     */
    public static long[] toLongArray(Serializable value) {
        if (value instanceof int[]) {
            long[] result = new long[((int[]) value).length];
            int length = ((int[]) value).length;
            for (int i = 0; i < length; i++) {
                result[i] = ((int[]) value)[i];
            }
            return result;
        } else if (value instanceof long[]) {
            return (long[]) value;
        } else {
            return null;
        }
    }

    /**
     * Treats toIndex as an exclusive end, so toIndex equal to size passes and only a larger value
     * throws.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /**
     * With ignoreCase true, the comparison ignores case. It compares the upper-case forms first,
     * then the lower-case of those, which catches letters whose upper-case forms differ but whose
     * lower-case forms agree. With ignoreCase false, only identical chars match.
     */
    public static final boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCaseOne = Character.toUpperCase(first);
        char upperCaseTwo = Character.toUpperCase(second);
        return upperCaseOne == upperCaseTwo || Character.toLowerCase(upperCaseOne) == Character.toLowerCase(upperCaseTwo);
    }

    /**
     * Default implementations: both sizes are 0 and the state-change hook does nothing, so
     * subclasses override only what they need.
     */
    public int getDefaultSize() {
        return 0;
    }

    public int getViewSpan(View child) {
        return 0;
    }
    /**
     * The abstract callbacks below have no shared behavior here; every concrete subclass must
     * implement each one.
     */
    public abstract void onLoaded(Quadruple metadata);

    public abstract void onFailure(Throwable th);

    public void onViewStateChanged(View changedChild, int state) {
    }

    public abstract void onViewMoved(View movedChild, int left, int top);

    public abstract boolean canCaptureView(View view, int pointerId);

    public abstract int clampHorizontal(View child, int proposedLeft);

    public abstract int clampVertical(View child, int proposedTop);

    public abstract void onDragStateChanged(int state);

    public abstract void onViewReleased(View releasedChild, float xvel, float yvel);

    /**
     * Serialises each item to JSON, swaps id fields for uids, appends it to a new array and also
     * records the item in entityArrayList. The key is written only when at least one item exists,
     * so an empty list leaves destination without that key.
     */
    public static void putJsonArray(JSONObject destination, ArrayList entityArrayList, String key, ArrayList<? extends IJsonifiable> iJsonifiables) throws AppException, JSONException {
        JSONArray jarray = new JSONArray();
        for (IJsonifiable ijsonifiable : iJsonifiables) {
            JSONObject jo = ijsonifiable.putToJson();
            replaceIdsWithUids(jo);
            jarray.put(jo);
            entityArrayList.add(ijsonifiable);
        }
        if (jarray.length() > 0) {
            destination.putOpt(key, jarray);
        }
    }

    /**
     * Parses the fixed key text held in this method into a PublicKey. The text is either a
     * one-line OpenSSH key or a SECSSH block with BEGIN/END markers; both give a Base64 blob
     * decoded the same way.
     */
    public static PublicKey parseSshPublicKey() throws KeyFormatException {
        String blob;
        // The first character picks the format: 's' means the single-line form, '-' the block
        // form, and anything else is rejected.
        char firstChar = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQCziIpyh1zjgsTVi38E9fZGYe4C5nAaefGfFNKXJMj9ePdi52tGRTR7xV90yppZqKa0m1PWKlIGR4M+1Jm+hwV54xz/GR6r4rgmXzoHTHcl+6ZVkHqoA/xnN2FC/FwDf0caLMn7gKWABr3p4JQRNAVjeWTkcGlQ7/OAuUOhOawYB4iVOXNM/wIkLPUSZ9UG8+G3rNOOEWRJygt5hyIJw9cUWm8zFUy0IvM5NQVC0RkmlJU0HC/ZlymzhLo/4u8jZ/o3FJpdVPdGvHU0M14aY4xjlznPKHcgFbibTRNyRP0i3hlXA+7Tjeh8oedQVZkXofnrXnQxv5ncYh79pgWFXNzH Acme Billing API".charAt(0);
        if (firstChar == 's') {
            try {
                // In the single-line form the first token is the algorithm name and the second is
                // the Base64 blob. A missing token becomes a KeyFormatException.
                StringTokenizer secsshTokenizer = new StringTokenizer("ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQCziIpyh1zjgsTVi38E9fZGYe4C5nAaefGfFNKXJMj9ePdi52tGRTR7xV90yppZqKa0m1PWKlIGR4M+1Jm+hwV54xz/GR6r4rgmXzoHTHcl+6ZVkHqoA/xnN2FC/FwDf0caLMn7gKWABr3p4JQRNAVjeWTkcGlQ7/OAuUOhOawYB4iVOXNM/wIkLPUSZ9UG8+G3rNOOEWRJygt5hyIJw9cUWm8zFUy0IvM5NQVC0RkmlJU0HC/ZlymzhLo/4u8jZ/o3FJpdVPdGvHU0M14aY4xjlznPKHcgFbibTRNyRP0i3hlXA+7Tjeh8oedQVZkXofnrXnQxv5ncYh79pgWFXNzH Acme Billing API");
                secsshTokenizer.nextToken();
                blob = secsshTokenizer.nextToken();
            } catch (NoSuchElementException ex) {
                throw new KeyFormatException("Corrupt OpenSSH public key string");
            }
        } else if (firstChar != '-') {
            throw new KeyFormatException("Corrupt or unknown public key file format");
        } else {
            // Block-form state: inHeader is true until the BEGIN marker has been seen,
            // inContinuation marks a header value continued with a trailing backslash, and
            // hadHeaders turns true once a blob line has been appended.
            blob = null;
            StringBuilder blobBuilder = new StringBuilder();
            boolean inHeader = true;
            boolean hadHeaders = false;
            boolean inContinuation = false;
            for (String line : "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQCziIpyh1zjgsTVi38E9fZGYe4C5nAaefGfFNKXJMj9ePdi52tGRTR7xV90yppZqKa0m1PWKlIGR4M+1Jm+hwV54xz/GR6r4rgmXzoHTHcl+6ZVkHqoA/xnN2FC/FwDf0caLMn7gKWABr3p4JQRNAVjeWTkcGlQ7/OAuUOhOawYB4iVOXNM/wIkLPUSZ9UG8+G3rNOOEWRJygt5hyIJw9cUWm8zFUy0IvM5NQVC0RkmlJU0HC/ZlymzhLo/4u8jZ/o3FJpdVPdGvHU0M14aY4xjlznPKHcgFbibTRNyRP0i3hlXA+7Tjeh8oedQVZkXofnrXnQxv5ncYh79pgWFXNzH Acme Billing API".split("\n")) {
                String trimmed = line.trim();
                // Lines before the BEGIN marker are ignored. After it, the END marker finishes the
                // blob and leaves the loop.
                if (!inHeader) {
                    if (trimmed.equals("---- END SSH2 PUBLIC KEY ----")) {
                        blob = blobBuilder.toString();
                        break;
                    } else if (inContinuation) {
                        if (!trimmed.endsWith("\\")) {
                            inContinuation = false;
                        }
                    } else if (trimmed.indexOf(':') > 0) {
                        if (hadHeaders) {
                            throw new KeyFormatException("Corrupt SECSSH public key string");
                        }
                        inContinuation = trimmed.endsWith("\\");
                    } else {
                        // Any other line is part of the blob. Lines are joined after trimming, so
                        // line breaks inside the blob are dropped.
                        blobBuilder.append(trimmed);
                        hadHeaders = true;
                    }
                } else if (trimmed.equals("---- BEGIN SSH2 PUBLIC KEY ----")) {
                    inHeader = false;
                }
            }
            // no END marker was found
            if (blob == null) {
                throw new KeyFormatException("Corrupt SECSSH public key string");
            }
        }
        // The decoded blob starts with the algorithm name, followed by the key integers in the
        // order read below.
        byte[] raw = Base64.decode(blob.getBytes(), Base64.DEFAULT);
        // SshKeyReader reads length-prefixed fields from the decoded bytes in order, so the
        // algorithm name must be read before the numbers.
        SshKeyReader sshKeyReader = new SshKeyReader();
        sshKeyReader.data = raw;
        String alg = new String(sshKeyReader.readBytes());
        // For this algorithm the numbers are read in the order p, q, g, y. The spec takes y first,
        // so the call below reorders them.
        if ("ssh-dsa".equals(alg)) {
            BigInteger p = sshKeyReader.readBigInteger();
            BigInteger q = sshKeyReader.readBigInteger();
            BigInteger g = sshKeyReader.readBigInteger();
            BigInteger y = sshKeyReader.readBigInteger();
            try {
                DSAPublicKeySpec dsaKeySpec = new DSAPublicKeySpec(y, p, q, g);
                KeyFactory dsaKeyFactory = KeyFactory.getInstance("DSA");
                return dsaKeyFactory.generatePublic(dsaKeySpec);
            } catch (Exception e) {
                throw new KeyFormatException("SSH2DSA: error decoding public key blob", e);
            }
        } else if ("ssh-rsa".equals(alg)) {
            // For RSA the exponent comes before the modulus in the blob, while RSAPublicKeySpec
            // takes the modulus first.
            BigInteger exponent = sshKeyReader.readBigInteger();
            BigInteger modulus = sshKeyReader.readBigInteger();
            try {
                RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, exponent);
                KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
                return rsaKeyFactory.generatePublic(rsaKeySpec);
            } catch (Exception e) {
                throw new KeyFormatException("SSH2RSA: error decoding public key blob", e);
            }
        } else {
            // Any other algorithm name in the blob is rejected.
            throw new KeyFormatException("Corrupt or unknown public key certificate format");
        }
    }

    /**
     * Rewrites known foreign-key fields in place. Each non-null id is removed and replaced by the
     * referenced entity's uid under a key ending in uid. For example, {"product_id":5,"name":"x"}
     * becomes {"name":"x","product_uid":<uid of product 5>}. Null ids and unknown fields are kept
     * as they are.
     */
    public static void replaceIdsWithUids(JSONObject jsonObject) throws JSONException {
        Map uidMapObject = new HashMap();
        Iterator<String> jsonIterator = jsonObject.keys();
        while (jsonIterator.hasNext()) {
            String fieldName = jsonIterator.next();
            // Each branch looks the id up with its entity's get() and removes the field through
            // the iterator, which is the one removal allowed while iterating the keys.
            if (fieldName.equals("measure_id") && !jsonObject.isNull("measure_id")) {
                uidMapObject.put("measure_uid", Measure.get(jsonObject.getLong(fieldName)).measure_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("product_id") && !jsonObject.isNull("product_id")) {
                uidMapObject.put("product_uid", Product.get(jsonObject.getLong(fieldName)).product_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("company_unit_id") && !jsonObject.isNull("company_unit_id")) {
                uidMapObject.put("company_unit_uid", CompanyUnit.get(jsonObject.getLong(fieldName)).company_unit_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("tax_group_id") && !jsonObject.isNull("tax_group_id")) {
                uidMapObject.put("tax_group_uid", TaxGroup.get(jsonObject.getLong(fieldName)).tax_group_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("tax_id") && !jsonObject.isNull("tax_id")) {
                uidMapObject.put("tax_uid", Tax.get(jsonObject.getLong(fieldName)).tax_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("product_category_id") && !jsonObject.isNull("product_category_id")) {
                uidMapObject.put("product_category_uid", ProductCategory.get(jsonObject.getLong(fieldName)).product_category_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("warehouse_id") && !jsonObject.isNull("warehouse_id")) {
                // Several fields resolve through a different entity than their name suggests.
                // warehouse_id and prsn3_id use Partner, and clerk, parent and child user ids use
                // User.
                uidMapObject.put("warehouse_uid", Partner.get(jsonObject.getLong(fieldName)).partner_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("child_product_id") && !jsonObject.isNull("child_product_id")) {
                uidMapObject.put("child_product_uid", Product.get(jsonObject.getLong(fieldName)).product_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("partner_id") && !jsonObject.isNull("partner_id")) {
                uidMapObject.put("partner_uid", Partner.get(jsonObject.getLong(fieldName)).partner_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("payment_type_id") && !jsonObject.isNull("payment_type_id")) {
                uidMapObject.put("payment_type_uid", PaymentType.get(jsonObject.getLong(fieldName)).payment_type_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("user_id") && !jsonObject.isNull("user_id")) {
                uidMapObject.put("user_uid", User.get(jsonObject.getLong(fieldName)).user_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("parent_user_id") && !jsonObject.isNull("parent_user_id")) {
                uidMapObject.put("parent_user_uid", User.get(jsonObject.getLong(fieldName)).user_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("child_user_id") && !jsonObject.isNull("child_user_id")) {
                uidMapObject.put("child_user_uid", User.get(jsonObject.getLong(fieldName)).user_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("group_id") && !jsonObject.isNull("group_id")) {
                uidMapObject.put("group_uid", Group.get(jsonObject.getLong(fieldName)).group_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("journal_id") && !jsonObject.isNull("journal_id")) {
                uidMapObject.put("journal_uid", Journal.get(jsonObject.getLong(fieldName)).journal_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("device_id") && !jsonObject.isNull("device_id")) {
                uidMapObject.put("device_uid", PosDevice.get(jsonObject.getLong(fieldName)).device_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("invoice_id") && !jsonObject.isNull("invoice_id")) {
                uidMapObject.put("invoice_uid", Invoice.get(jsonObject.getLong(fieldName)).invoice_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("canceled_by_invoice_id") && !jsonObject.isNull("canceled_by_invoice_id")) {
                uidMapObject.put("canceled_by_invoice_uid", Invoice.get(jsonObject.getLong(fieldName)).invoice_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("picture_id") && !jsonObject.isNull("picture_id")) {
                uidMapObject.put("picture_uid", Picture.get(jsonObject.getLong(fieldName)).picture_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("setItemType_id") && !jsonObject.isNull("setItemType_id")) {
                uidMapObject.put("setItemType_uid", ItemType.get(jsonObject.getLong(fieldName)).setItemType_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("anDocTypeId") && !jsonObject.isNull("anDocTypeId")) {
                uidMapObject.put("acDocTypeUid", DocType.get(jsonObject.getLong(fieldName)).acDocTypeUid);
                jsonIterator.remove();
            } else if (fieldName.equals("anCurrencyId") && !jsonObject.isNull("anCurrencyId")) {
                uidMapObject.put("acCurrencyUid", Currency.get(jsonObject.getLong(fieldName)).acCurrencyUid);
                jsonIterator.remove();
            } else if (fieldName.equals("anPostId") && !jsonObject.isNull("anPostId")) {
                uidMapObject.put("acPostUid", PostCode.get(jsonObject.getLong(fieldName)).acPostUid);
                jsonIterator.remove();
            } else if (fieldName.equals("anCountryId") && !jsonObject.isNull("anCountryId")) {
                uidMapObject.put("acCountryUid", Country.get(jsonObject.getLong(fieldName)).acCountryUid);
                jsonIterator.remove();
            } else if (fieldName.equals("clerk_id") && !jsonObject.isNull("clerk_id")) {
                uidMapObject.put("clerk_uid", User.get(jsonObject.getLong(fieldName)).user_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("order_id") && !jsonObject.isNull("order_id")) {
                uidMapObject.put("order_uid", Order.get(jsonObject.getLong(fieldName)).order_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("order_item_id") && !jsonObject.isNull("order_item_id")) {
                uidMapObject.put("order_item_uid", OrderItem.get(jsonObject.getLong(fieldName)).order_item_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("invoice_item_id") && !jsonObject.isNull("invoice_item_id")) {
                uidMapObject.put("invoice_item_uid", InvoiceItem.get(jsonObject.getLong(fieldName)).invoice_item_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("prsn3_id") && !jsonObject.isNull("prsn3_id")) {
                uidMapObject.put("prsn3_uid", Partner.get(jsonObject.getLong(fieldName)).partner_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("inventory_id") && !jsonObject.isNull("inventory_id")) {
                uidMapObject.put("inventory_uid", Inventory.get(jsonObject.getLong(fieldName)).inventory_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("inventory_item_id") && !jsonObject.isNull("inventory_item_id")) {
                uidMapObject.put("inventory_item_uid", InventoryItem.get(jsonObject.getLong(fieldName)).inventory_item_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("warehouse_item_id") && !jsonObject.isNull("warehouse_item_id")) {
                uidMapObject.put("warehouse_item_uid", WarehouseItem.get(jsonObject.getLong(fieldName)).warehouse_item_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("enu_device_id") && !jsonObject.isNull("enu_device_id")) {
                uidMapObject.put("enu_device_uid", EnuDevice.get(jsonObject.getLong(fieldName)).enu_device_uid);
                jsonIterator.remove();
            } else if (fieldName.equals("cash_deposit_id") && !jsonObject.isNull("cash_deposit_id")) {
                uidMapObject.put("cash_deposit_uid", CashDeposit.get(jsonObject.getLong(fieldName)).cash_deposit_uid);
                jsonIterator.remove();
            }
        }
        // New uid keys are added only after the loop, so the key set is not changed while it is
        // being iterated.
        for (Map.Entry me : (Set<Map.Entry>) uidMapObject.entrySet()) {
            jsonObject.put((String) me.getKey(), me.getValue());
        }
    }

    /**
     * Returns the column index for columnName, or -1 when absent. It tries the plain name, then
     * the backtick-quoted name, and on API level 25 and lower also a suffix match.
     */
    public static final int findColumnIndex(Cursor cursor, String columnName) {
        // Calling getClass() makes a null cursor fail at once with a NullPointerException.
        cursor.getClass();
        int index = cursor.getColumnIndex(columnName);
        if (index >= 0) {
            return index;
        }
        int quotedIndex = cursor.getColumnIndex("`" + columnName + "`");
        if (quotedIndex >= 0) {
            return quotedIndex;
        }
        // Above API level 25, or for an empty name, nothing more is tried.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 || columnName.length() == 0) {
            return -1;
        }
        String[] columnNames = cursor.getColumnNames();
        if (columnNames != null) {
            String suffix = "." + columnName;
            String extendedSuffix = "." + columnName + "`";
            int i = 0;
            int length = columnNames.length;
            int position = 0;
            while (i < length) {
                int nextPosition = position + 1;
                String candidate = columnNames[position];
                // A candidate matches if it is at least two characters longer than the name and
                // ends with "." plus the name, or starts with a backtick and ends with "." plus
                // the name and a backtick. For "id", both "t.id" and "`t.id`" match, but "id"
                // alone does not.
                if (candidate.length() < columnName.length() + 2 || (!candidate.endsWith(suffix) && (candidate.charAt(0) != '`' || !candidate.endsWith(extendedSuffix)))) {
                    position = nextPosition;
                    i++;
                } else {
                    return position;
                }
            }
            return -1;
        }
        // Reached only when getColumnNames() returned null.
        throw new NullPointerException();
    }

    /**
     * Same lookup as findColumnIndex, but a missing column is reported through ErrorReporter with
     * the list of available columns instead of returning -1.
     */
    public static final int getColumnIndexOrThrow(Cursor cursor, String columnName) {
        String columnNames;
        cursor.getClass();
        int columnIndex = findColumnIndex(cursor, columnName);
        if (columnIndex >= 0) {
            return columnIndex;
        }
        try {
            String[] columnNamesArray = cursor.getColumnNames();
            columnNamesArray.getClass();
            StringBuilder builder = new StringBuilder();
            builder.append("");
            int length = columnNamesArray.length;
            int index = 0;
            // Builds a comma-separated list, so ["a","b"] becomes a, b. Any failure while building
            // it is logged and the list is replaced by "unknown".
            for (int i = 0; i < length; i++) {
                String element = columnNamesArray[i];
                index++;
                if (index > 1) {
                    builder.append(", ");
                }
                FiscalUtils.appendValue(builder, element, null);
            }
            builder.append("");
            columnNames = builder.toString();
        } catch (Exception e) {
            android.util.Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e);
            columnNames = "unknown";
        }
        // If this call returns instead of throwing, the method returns 0.
        ErrorReporter.throwJoinedArgumentError("column '", columnName, "' does not exist. Available columns: ", columnNames);
        return 0;
    }

    // Last value reached when stepping from start towards end by the given step.
    public static final int roundUpToStep(int start, int end, int step) {
        // Works from remainders instead of end - start, so endpoints far apart cannot overflow
        // int. Java's % keeps the sign of the dividend, hence the += step corrections (-1 % 3 is
        // -1, corrected to 2). Example: start=0, end=10, step=3 gives rem 1, rem2 0 and
        // difference 1, so the result is 9, the last of 0, 3, 6, 9.
        if (step > 0) {
            if (start < end) {
                int rem = end % step;
                if (rem < 0) {
                    rem += step;
                }
                int rem2 = start % step;
                if (rem2 < 0) {
                    rem2 += step;
                }
                int itemDiff = (rem - rem2) % step;
                return end - (itemDiff < 0 ? itemDiff + step : itemDiff);
            }
        } else if (step < 0) {
            // Negative steps mirror the positive case. For start=10, end=0, step=-3, rem3 is 1,
            // rem4 is 0 and the difference is 1, so the result is 1, the last of 10, 7, 4, 1.
            if (start > end) {
                int rem3 = start % (-step);
                if (rem3 < 0) {
                    rem3 += -step;
                }
                int rem4 = end % (-step);
                if (rem4 < 0) {
                    rem4 += -step;
                }
                int itemDiff2 = (rem3 - rem4) % (-step);
                return (itemDiff2 < 0 ? itemDiff2 + (-step) : itemDiff2) + end;
            }
        } else {
            // A zero step can never move from start towards end, so it is reported as an
            // argument error.
            ErrorReporter.throwArgumentError("Step is zero.");
            return 0;
        }
        // An empty progression returns end unchanged. That is start >= end with a positive step,
        // or start <= end with a negative one.
        return end;
    }

    /**
     * Combines both JDK checks, so a no-break space, which counts as a space char but not as
     * whitespace, is also accepted.
     */
    public static final boolean isWhitespaceOrSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
