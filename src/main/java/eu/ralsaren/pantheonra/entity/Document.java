/*
 * Stores and reads rows of tRA_ExchangePackage, a package that groups DocumentItem streams through
 * tRA_LinkPackageStreams and can be tied to invoices through tRA_LinkPackageInvoice. The factory
 * methods build a package with a random uid and WORK status and save it at once. The static
 * queries split packages by whether an invoice link exists. A single private loadData and saveData
 * pair serves cursor, Bundle and JSON conversion, and flags decide whether the local id and
 * sync_status take part. putToJson nests the first invoice link and every item under "streams".
 * deleteCascade removes links, orphaned items and the package row in a fixed order.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumber;

import app.util.RecordAccessor;
import app.util.FormatUtils;
import app.util.ViewUtil;

import app.syratra.BillingUtils;

import app.enums.DocumentStatus;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Document extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_ExchangePackage";
    public static final String ID = "exchange_package_id";
    public static final String UID = "exchange_package_uid";
    public static final String LOG = "Document";

    /**
     * Stable identifier that get(String) looks up and that is carried in JSON; generateDocument
     * sets it once from FormatUtils.randomUuid.
     */
    public String exchange_package_uid;
    public String name;
    public String note;
    public Long partner_id;
    public Long document_num;
    public String document_ref;
    /**
     * generateDocument sets "A" for a package made without an invoice and "B" for one made from an
     * invoice.
     */
    public String type;
    public Date creation_time;
    public boolean sync_to_pantheon;

    public Document() {
    }

    /**
     * Copies the nine public fields but not the inherited id or sync_status, so the copy is not
     * bound to the source's row or status.
     */
    public Document(Document other) {
        this.exchange_package_uid = other.exchange_package_uid;
        this.creation_time = other.creation_time;
        this.type = other.type;
        this.name = other.name;
        this.note = other.note;
        this.sync_to_pantheon = other.sync_to_pantheon;
        this.partner_id = other.partner_id;
        this.document_ref = other.document_ref;
        this.document_num = other.document_num;
    }

    public static Document createDocument(Invoice invoice) {
        return generateDocument(invoice);
    }

    public static Document createDocument() {
        return generateDocument(null);
    }

    /**
     * Every call inserts a row through saveAndCommit before returning. For example, a null invoice
     * gives type "A" with no ref, number or partner, while an invoice gives type "B" and copies
     * its invoice_ref, invoice_num and partner_id.
     */
    public static Document generateDocument(Invoice invoice) {
        Document document = new Document();
        document.exchange_package_uid = FormatUtils.randomUuid();
        document.creation_time = new Date();
        document.sync_to_pantheon = false;
        if (invoice == null) {
            document.type = "A";
        } else {
            document.type = "B";
            document.document_ref = invoice.invoice_ref;
            document.document_num = invoice.invoice_num;
            document.partner_id = invoice.partner_id;
        }
        document.sync_status = DocumentStatus.WORK;
        document.saveAndCommit();

        return document;
    }

    @Override
    public Document get(String uid) {
        return _queryFirst(TABLE, ID, Document.class, "SELECT * FROM " + TABLE + " WHERE exchange_package_uid = ?", new String[]{uid});
    }

    public static Document get(long documentId) {
        return _get(TABLE, ID, Document.class, documentId);
    }

    /**
     * Returns the linked package with the highest id when several packages are linked to the same
     * invoice.
     */
    public static Document queryInvoiceScanDocument(long invoiceId) {
        return _queryFirst(TABLE, ID, Document.class, "SELECT * FROM " + TABLE + " WHERE exchange_package_id IN " +
                "(SELECT exchange_package_id FROM tRA_LinkPackageInvoice WHERE invoice_id = " + invoiceId +
                ") ORDER BY exchange_package_id desc ", null);
    }


    /**
     * Lists packages with no invoice link. Because "document_num IS NULL" sorts descending,
     * unnumbered packages come first; for example, ids 5 (numbered), 7 (unnumbered) and 9
     * (numbered) come out as 7, 9, 5.
     */
    public static ArrayList<Document> queryRegularScan() {
        return _queryAll(TABLE, ID, Document.class, "SELECT * FROM " + TABLE + " WHERE exchange_package_id NOT IN " +
                "(SELECT exchange_package_id FROM tRA_LinkPackageInvoice) ORDER BY document_num IS NULL desc, exchange_package_id desc", null);
    }


    /**
     * Lists packages that have at least one invoice link, newest id first.
     */
    public static ArrayList<Document> queryInvoiceScan() {
        return _queryAll(TABLE, ID, Document.class, "SELECT * FROM " + TABLE + " WHERE exchange_package_id IN " +
                "(SELECT exchange_package_id FROM tRA_LinkPackageInvoice) ORDER BY exchange_package_id desc ", null);
    }


    public static ArrayList<Document> queryAll() {
        return _queryAll(TABLE, ID, Document.class, "SELECT * FROM " + TABLE + " ORDER BY exchange_package_id desc ", null);
    }

    /**
     * The status is matched in the string form produced by FormatUtils.valueToString.
     */
    public static ArrayList<Document> queryBySyncStatus(final DocumentStatus syncStatus) {
        return _queryAll(TABLE, ID, Document.class,
                "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{FormatUtils.valueToString(syncStatus)});
    }

    /**
     * Reads both the local id and sync_status. A failure is only logged, so the caller gets the
     * object with whatever fields were set before the error.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor ra = new RecordAccessor(cursor);

        try {
            loadData(ra, true, true);
        } catch (AppException aE) {
            Log.d(LOG, aE.getMessage(), aE);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean readId) {
        RecordAccessor accessor = new RecordAccessor(bundle);

        try {
            loadData(accessor, readId, true);
        } catch (AppException aE) {
            Log.d(LOG, aE.getMessage(), aE);
        }
    }

    /**
     * Reads neither id nor sync_status, so a server payload cannot overwrite either of them; a
     * failure is rethrown with its message.
     */
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        RecordAccessor accessor = new RecordAccessor(json);

        try {
            loadData(accessor, false, false);
        } catch (AppException aE) {
            throw new AppException(R.string.error_cloud_entity_load_arg, aE, aE.getMessage());
        }
    }

    /**
     * Each getter receives the current field value as its first argument. isLocalSource adds the
     * id column, and fromClient adds sync_status, which is converted with DocumentStatus.fromCode.
     */
    private void loadData(RecordAccessor accessor, boolean isLocalSource, boolean fromClient)
            throws AppException {

        if (isLocalSource) {
            //access local ID field
            this.id = accessor.getLong(this.id, ID, false);
        }

        this.exchange_package_uid = accessor.getString(this.exchange_package_uid, UID, false);
        this.creation_time = accessor.getDate(this.creation_time, "creation_time", false);
        this.type = accessor.getString(this.type, "type", false);
        this.name = accessor.getString(this.name, "name", true);
        this.note = accessor.getString(this.note, "note", true);
        // The boolean goes through SoapPropertyHelper instead of the accessor used for the other
        // fields.
        this.sync_to_pantheon = SoapPropertyHelper.readBoolean(this.sync_to_pantheon, accessor, "sync_to_pantheon");

        this.partner_id = accessor.getLong(this.partner_id, "partner_id", true);
        this.document_num = accessor.getLong(this.document_num, "document_num", false);
        this.document_ref = accessor.getString(this.document_ref, "document_ref", false);

        if (fromClient) {
            String sync_status = accessor.getString(null, "sync_status", false);
            this.sync_status = DocumentStatus.fromCode(sync_status);
        }
    }

    /**
     * Builds the upload payload. saveData runs with both flags false, so the payload has no local
     * id and no sync_status. Ids are swapped for uids in the package, the link and each item. On
     * JSONException the error is reported and null is returned.
     */
    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor ra = new RecordAccessor(new JSONObject());
            JSONObject json = saveData(ra, false, false).json;
            BillingUtils.replaceIdsWithUids(json);

            // save invoice link
            InvoiceDocumentLink inDoc = InvoiceDocumentLink.queryFirstByDocumentId(this.id);
            // queryFirstByDocumentId gives at most one link, so only one invoice link is ever
            // nested.
            if (inDoc != null) {
                JSONObject inDocJson = inDoc.putToJson();
                // The link is nested inside its own package, so its package id would be redundant.
                inDocJson.remove("exchange_package_id");
                BillingUtils.replaceIdsWithUids(inDocJson);
                json.put("package_invoice_link", inDocJson);
            }

            // save document items to streams
            JSONArray streams = new JSONArray();
            // When the package has no items, "streams" is sent as an empty array.
            ArrayList<DocumentItem> list = DocumentItem.queryAll(this.id);
            for (DocumentItem item: list) {
                JSONObject documentItemJson = item.putToJson();
                BillingUtils.replaceIdsWithUids(documentItemJson);
                streams.put(documentItemJson);
            }

            json.put("streams", streams);
            return json;

        } catch (JSONException jE) {
            ErrorReporter.report(jE, R.string.error_cloud_entity_save);
            return null;
        }
    }

    /**
     * fromClient is always true here, so container writes include sync_status; isServerUpdate is
     * not used.
     */
    @Override
    public void putToContainer(RecordAccessor accessor, boolean isForLocalDatabase, boolean isServerUpdate) {
        try {
            saveData(accessor, isForLocalDatabase, true);

        } catch (JSONException jE) {
            Log.d(LOG, jE.getMessage(), jE);
        }
    }

    private RecordAccessor saveData(RecordAccessor ra, boolean isLocal, boolean fromClient)
            throws JSONException {

        if (isLocal) {
            ra.put(ID, this.id);
        }

        ra.put(UID, this.exchange_package_uid);
        ra.put("creation_time", this.creation_time);
        ra.put("type", this.type);
        ra.put("name", this.name);
        ra.put("note", this.note);
        ra.put("sync_to_pantheon", this.sync_to_pantheon);
        ra.put("partner_id", this.partner_id);
        ra.put("document_ref", this.document_ref);
        ra.put("document_num", this.document_num);

        if (fromClient) {
            ra.put("sync_status", this.sync_status);
        }
        return ra;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (exchange_package_uid != null ? exchange_package_uid.hashCode() : 0);
        result = 31 * result + (creation_time != null ? creation_time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (sync_to_pantheon ? 1 : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (document_num != null ? document_num.hashCode() : 0);
        result = 31 * result + (document_ref != null ? document_ref.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Document doc = (Document) o;

        if (sync_to_pantheon != doc.sync_to_pantheon) return false;
        if (exchange_package_uid != null ? !exchange_package_uid.equals(doc.exchange_package_uid) : doc.exchange_package_uid != null)
            return false;
        if (creation_time != null ? !creation_time.equals(doc.creation_time) : doc.creation_time != null)
            return false;
        if (type != null ? !type.equals(doc.type) : doc.type != null) return false;
        if (name != null ? !name.equals(doc.name) : doc.name != null) return false;
        if (note != null ? !note.equals(doc.note) : doc.note != null) return false;
        if (document_num != null ? !document_num.equals(doc.document_num) : doc.document_num != null)
            return false;
        if (document_ref != null ? !document_ref.equals(doc.document_ref) : doc.document_ref != null)
            return false;
        return partner_id != null ? partner_id.equals(doc.partner_id) : doc.partner_id == null;
    }

    @Override
    public void save() {
        // Keeps the current status.
        save(sync_status);
    }

    @Override
    public void saveJson() {
        // A package stored from JSON is saved as SENT.
        save(DocumentStatus.SENT);
    }

    /**
     * Sets sync_status before building the values. When status is not null, the "syncStatus" key
     * is replaced by a "sync_status" column holding status.code.
     */
    public void save(DocumentStatus status) {
        this.sync_status = status;

        // update status
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", status.code);
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public void deleteCascade() {
        // The package's items are found through its links, so they are read before the links go
        ArrayList<DocumentItem> items = DocumentItem.queryAll(this.id);

        //Remove all links to items of the package
        ArrayList<DocumentItemLink> streamsLinks = DocumentItemLink.queryByDocumentId(this.id);
        for (DocumentItemLink streamsLink : streamsLinks) {
            streamsLink.delete();
        }

        // delete items if they are not linked on other documents
        for(DocumentItem item: items) {
            // This package's links were deleted above, so any link still found belongs to another
            // package, and that item is kept.
            if(DocumentItemLink.queryByDocumentItemId(item.id).size() == 0) {
                item.delete();
            }
        }

        // Invoice links are removed before the package row, so no link row still points at the
        // deleted package.
        ArrayList<InvoiceDocumentLink> list = InvoiceDocumentLink.queryByDocumentId(this.id);
        for(InvoiceDocumentLink link: list) {
            link.delete();
        }

        delete();
    }

    /**
     * Only fills document_ref and document_num in memory, and the caller must save. On
     * CloudJsonException a toast is shown, and both fields keep their previous values.
     */
    public void setDocumentName() {
        try {
            InvoiceNumber in = InvoiceNumber.newDocumentScanNumber();
            this.document_ref = in.toString();
            this.document_num = in.number.number;

        } catch (CloudJsonException jE) {
            ViewUtil.showShortToastMessage(jE.getLocalizedMessage());
            Log.d(LOG, "Error creating document", jE);
        }
    }

    public void setPartner(long partnerId) {
        this.partner_id = partnerId;
    }

    public DocumentStatus status() {
        return this.sync_status;
    }

}
