/*
 * Maps one payment line of an invoice to rows of the tRA_MoveCash table and back, and to and from
 * JSON. loadData and saveData hold the single field mapping. The bundle, cursor, container and
 * JSON entry points each wrap a RecordAccessor around their source and call one of them, and the
 * full flag decides whether the row id is included. save writes only after confirming that the
 * owning invoice can be loaded. The nested TransactionData carries payment transaction details
 * (numbers, codes, entry mode and response flag) as a JSON object with short keys.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.core.AppException;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;

import app.enums.PaymentMethod2;
import app.enums.PaymentMethod3;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import payment.protocol.EntryMode;
import payment.protocol.ResponseCode;

import si.a1.blagajna.R;

public class InvoicePaymentType extends Entity {

    private static final String LOG = "InvoicePaymentType";
    /**
     * Table name passed to every query and write helper below; ID is both the primary-key column
     * and the key under which the id is read and written in containers.
     */
    public static final String TABLE = "tRA_MoveCash";
    public static final String ID = "invoice_payment_type_id";

    public Long invoice_id;
    public Long payment_type_id;
    public String payment_type_name;
    public Date invoice_payment_type_uts;
    public String payment_number;
    /**
     * Both amounts are read and written as decimals by loadData and saveData; null is allowed, and
     * equals and hashCode treat null explicitly.
     */
    public MoneyAmount amount;
    public MoneyAmount return_amount;

    public InvoicePaymentType() {

    }

    /**
     * Copies every declared field but not the inherited id; the MoneyAmount and Date references
     * are shared with the source rather than cloned.
     */
    public InvoicePaymentType(InvoicePaymentType ipt) {
        invoice_id = ipt.invoice_id;
        payment_type_id = ipt.payment_type_id;
        payment_type_name = ipt.payment_type_name;
        invoice_payment_type_uts = ipt.invoice_payment_type_uts;
        payment_number = ipt.payment_number;
        amount = ipt.amount;
        return_amount = ipt.return_amount;
    }

    /**
     * Looks up one row by primary key through the inherited _get, passing the table, the id column
     * and the class to instantiate.
     */
    public static InvoicePaymentType get(long invoice_payment_type_id) {
        return _get(TABLE, ID,
                InvoicePaymentType.class, invoice_payment_type_id);
    }

    /**
     * Each getter receives the field's current value together with its column key; the id is read
     * only when full is true, so a partial load keeps whatever id the object already has.
     */
    private void loadData(RecordAccessor container, boolean full, boolean isLocal) throws AppException {
        if (full) {
            id = container.getLong(id, ID, false);
        }
        invoice_id = container.getLong(invoice_id, "invoice_id", false);
        payment_type_id = container.getLong(payment_type_id, "payment_type_id", false);
        payment_type_name = container.getString(payment_type_name, "payment_type_name", true);
        invoice_payment_type_uts = container.getDate(invoice_payment_type_uts, "invoice_payment_type_uts", true);
        payment_number = container.getString(payment_number, "payment_number", true);
        amount = container.getDecimal(amount, "amount", true);
        return_amount = container.getDecimal(return_amount, "return_amount", true);
    }

    /**
     * Selects every row of the table and builds one instance per row through _queryAll.
     */
    public static ArrayList<InvoicePaymentType> query(SQLiteDatabase db) {
        String sql = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, InvoicePaymentType.class, sql, null);
    }

    /**
     * The invoice id is written into the SQL text as a decimal number, so no argument array is
     * passed to _queryAll.
     */
    public static ArrayList<InvoicePaymentType> queryInvoicePaymentTypesForInvoice(long invoiceId) {
        String invoiceId_str = String.valueOf(invoiceId);
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = " + invoiceId_str;
        return _queryAll(TABLE, ID, InvoicePaymentType.class, sql, null);
    }

    /**
     * Writes under exactly the keys loadData reads, so a container filled here can be read back by
     * loadData; the id goes in only when full is true. The same container is returned, which lets
     * putToJson reach its json.
     */
    private RecordAccessor saveData(RecordAccessor container, boolean full, boolean isLocal)
            throws JSONException {
        if (full) {
            container.put(ID, id);
        }
        container.put("invoice_id", invoice_id);
        container.put("payment_type_id", payment_type_id);
        container.put("payment_type_name", payment_type_name);
        container.put("invoice_payment_type_uts", invoice_payment_type_uts);
        container.put("payment_number", payment_number);
        container.put("amount", amount);
        container.put("return_amount", return_amount);
        return container;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Equal only when the inherited equals holds, the other object has exactly this class, and
     * every field matches, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        InvoicePaymentType other = (InvoicePaymentType) obj;
        if (amount == null) {
            if (other.amount != null)
                return false;
        } else if (!amount.equals(other.amount))
            return false;
        if (return_amount == null) {
            if (other.return_amount != null)
                return false;
        } else if (!return_amount.equals(other.return_amount))
            return false;
        if (invoice_id == null) {
            if (other.invoice_id != null)
                return false;
        } else if (!invoice_id.equals(other.invoice_id))
            return false;
        if (invoice_payment_type_uts == null) {
            if (other.invoice_payment_type_uts != null)
                return false;
        } else if (!invoice_payment_type_uts.equals(other.invoice_payment_type_uts))
            return false;
        if (payment_number == null) {
            if (other.payment_number != null)
                return false;
        } else if (!payment_number.equals(other.payment_number))
            return false;
        if (payment_type_id == null) {
            if (other.payment_type_id != null)
                return false;
        } else if (!payment_type_id.equals(other.payment_type_id))
            return false;
        if (payment_type_name == null) {
            if (other.payment_type_name != null)
                return false;
        } else if (!payment_type_name.equals(other.payment_type_name))
            return false;
        return true;
    }

    /**
     * Looks up the PaymentType on every call, with no caching, and dereferences the result
     * directly, so a PaymentType must exist for payment_type_id.
     */
    public PaymentMethod3 getPaymentMethod() {
        return PaymentType.get(payment_type_id).payment_method;
    }

    /**
     * Folds the same seven fields that equals compares into the inherited hash with multiplier 31,
     * counting null as 0, so equal objects hash alike. With all fields null the result is the
     * super hash times 31^7.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((amount == null) ? 0 : amount.hashCode());
        result = prime * result + ((return_amount == null) ? 0 : return_amount.hashCode());
        result = prime * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
        result = prime * result + ((invoice_payment_type_uts == null) ? 0 :
                invoice_payment_type_uts.hashCode());
        result = prime * result + ((payment_number == null) ? 0 : payment_number.hashCode());
        result = prime * result + ((payment_type_id == null) ? 0 : payment_type_id.hashCode());
        result = prime * result + ((payment_type_name == null) ? 0 : payment_type_name.hashCode());
        return result;
    }

    /**
     * Holder for a payment's transaction details, converted to and from JSON with abbreviated keys
     * such as sn, tn, bn, cn and ac.
     */
    public static class TransactionData {
        public PaymentMethod2 cardProcessorDevice;
        public String sequentialNumber;
        public String transactionNumber;
        public String batchNumber;
        public String cardNumber;
        public String authorizationCode;
        public String tid;
        public String mid;
        public String date;
        public String time;
        public String emv;
        public Boolean signatureLinePrintFlag;
        public EntryMode cardDataSource;
        public ResponseCode transactionFlag;

        /**
         * A field is set only when its key is present, so absent keys leave that field null; the
         * enum fields arrive as codes and are resolved through each enum's code lookup.
         */
        public static TransactionData fromJson(JSONObject json) throws JSONException {
            TransactionData data = new TransactionData();
            if (json.has("cardProcessorDevice")) {
                String code = json.getString("cardProcessorDevice");
                data.cardProcessorDevice = PaymentMethod2.BY_CODE.get(code);
            }
            if (json.has("sn")) {
                data.sequentialNumber = json.getString("sn");
            }
            if (json.has("tn")) {
                data.transactionNumber = json.getString("tn");
            }
            if (json.has("bn")) {
                data.batchNumber = json.getString("bn");
            }
            if (json.has("cn")) {
                data.cardNumber = json.getString("cn");
            }
            if (json.has("ac")) {
                data.authorizationCode = json.getString("ac");
            }
            if (json.has("tid")) {
                data.tid = json.getString("tid");
            }
            if (json.has("mid")) {
                data.mid = json.getString("mid");
            }
            if (json.has("date")) {
                data.date = json.getString("date");
            }
            if (json.has("time")) {
                data.time = json.getString("time");
            }
            if (json.has("emv")) {
                data.emv = json.getString("emv");
            }
            if (json.has("signatureLinePrintFlag")) {
                data.signatureLinePrintFlag = json.getBoolean("signatureLinePrintFlag");
            }
            if (json.has("cardDataSource")) {
                String code = json.getString("cardDataSource");
                data.cardDataSource = (EntryMode) EntryMode.codeMap.get(code);
            }
            if (json.has("transactionFlag")) {
                String code = json.getString("transactionFlag");
                data.transactionFlag = (ResponseCode) ResponseCode.byCode.get(code);
            }
            return data;
        }

        /**
         * Mirrors fromJson: null fields are omitted and enums are written as their code.
         * fromJson(toJson()) therefore restores every set field, as long as each code maps back to
         * its constant.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            if (cardProcessorDevice != null) {
                json.put("cardProcessorDevice", cardProcessorDevice.code);
            }
            if (sequentialNumber != null) {
                json.put("sn", sequentialNumber);
            }
            if (transactionNumber != null) {
                json.put("tn", transactionNumber);
            }
            if (batchNumber != null) {
                json.put("bn", batchNumber);
            }
            if (cardNumber != null) {
                json.put("cn", cardNumber);
            }
            if (authorizationCode != null) {
                json.put("ac", authorizationCode);
            }
            if (tid != null) {
                json.put("tid", tid);
            }
            if (mid != null) {
                json.put("mid", mid);
            }
            if (date != null) {
                json.put("date", date);
            }
            if (time != null) {
                json.put("time", time);
            }
            if (emv != null) {
                json.put("emv", emv);
            }
            if (signatureLinePrintFlag != null) {
                json.put("signatureLinePrintFlag", signatureLinePrintFlag);
            }
            if (cardDataSource != null) {
                json.put("cardDataSource", cardDataSource.code);
            }
            if (transactionFlag != null) {
                json.put("transactionFlag", transactionFlag.code);
            }
            return json;
        }
    }

    /**
     * full is passed through, so the caller decides whether the id is read. A failed read is
     * logged, and fields assigned before the failure keep their new values.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean full) {
        try {
            loadData(new RecordAccessor(bundle), full, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * Cursor rows carry the id column, so full is true.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor accessor = new RecordAccessor(cursor);
        try {
            loadData(accessor, true, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * JSON errors are logged rather than thrown, so the caller may get a partly filled container.
     */
    @Override
    public void putToContainer(RecordAccessor container, boolean full, boolean synced) {
        try {
            saveData(container, full, true);
        } catch (JSONException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * Produces the JSON form without the id, since full is false; if writing fails, the error is
     * reported and null is returned.
     */
    public JSONObject putToJson() {
        try {
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    /**
     * Nothing is written unless invoice_id is set and that invoice can be loaded; both refusals
     * are logged at level 5 and the method returns.
     */
    @Override
    public void save() {
        if (invoice_id == null) {
            Log.log(5, LOG, "save: invoice_id is null, skipping save");
            return;
        }
        Invoice invoice = Invoice.get(invoice_id);
        if (invoice == null) {
            Log.log(5, LOG, "save: invoice not found id=" + invoice_id + ", skipping save");
            return;
        }

        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        _save(TABLE, ID, cv);
    }

    /**
     * Shows only the id.
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
