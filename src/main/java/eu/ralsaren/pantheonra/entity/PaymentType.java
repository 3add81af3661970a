/*
 * Models a configured payment type: a code, a display name, a payment method, a picture and a
 * discount factor, kept in a local table that is synchronised with the cloud. loadData and
 * saveData carry the fields to and from a RecordAccessor; payment_method gets its own reader that
 * branches on the accessor's storage type. The static query helpers find types by name, code,
 * method or free-text search, and the save variants write the row with a DocumentStatus that
 * queryBySyncStatus and markSent rely on.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;
import app.enums.PaymentMethod3;

import app.core.AppException;

import app.syratra.CursorUtils;

public class PaymentType extends SyncableEntity implements IJsonifiable {

    /**
     * Local table that holds payment types; ID is the key column passed to every generic helper.
     */
    public static final String TABLE = "tRA_SetPayMet";
    public static final String ID = "payment_type_id";

    public String payment_type_uid;
    public String code;
    public String name;
    public PaymentMethod3 payment_method;
    public Long picture_id;
    public String picture;
    /**
     * Amount read with getDecimal and written unchanged; it is part of both equals and hashCode.
     */
    public MoneyAmount discount_factor;

    @Override
    public String toString() {
        // A name that is null or only whitespace, such as "  ", which trims to "", is replaced by
        // the localized new-payment-type label, so lists never show a blank entry.
        if (this.name == null || this.name.trim().isEmpty()) {
            return PantheonRAApplication.context.getString(R.string.label_new_payment_type);
        }
        return this.name;
    }

    /**
     * Same scheme as the other entities: each getter receives the field's current value and a
     * column name, loadId controls the key, and isRemote controls sync_status.
     */
    private void loadData(RecordAccessor ra, boolean loadId, boolean isRemote) throws AppException {
        if (loadId) {
            this.id = ra.getLong(this.id, "payment_type_id", false);
        }
        this.payment_type_uid = ra.getString(this.payment_type_uid, "payment_type_uid", false);

        // read payment_method from whichever source backs the accessor (1 bundle, 2 cursor, 3 content values, 4 JSON)
        PaymentMethod3 paymentMethod = this.payment_method;
        // The bundle is fetched up front, but it is only used when storageType is 1.
        BaseBundle bundle = ra.bundle;
        int sourceType = ra.storageType;
        // For a bundle, the method is replaced only if the key exists, so a missing key keeps the
        // current value.
        if (sourceType == 1 && bundle != null && bundle.containsKey("payment_method")) {
            paymentMethod = PaymentMethod3.fromCode(bundle.getString("payment_method"));
        } else {
            ContentValues contentValues;
            if (sourceType == 3 && (contentValues = ra.values) != null) {
                paymentMethod = PaymentMethod3.fromCode(contentValues.getAsString("payment_method"));
            } else {
                Cursor cursor;
                if (sourceType == 2 && (cursor = ra.cursor) != null) {
                    paymentMethod = PaymentMethod3.fromCode(cursor.getString(cursor.getColumnIndex("payment_method")));
                } else {
                    JSONObject json;
                    if (sourceType == 4 && (json = ra.json) != null) {
                        try {
                            if (json.has("payment_method")) {
                                if (!json.isNull("payment_method")) {
                                    paymentMethod = PaymentMethod3.fromCode(json.getString("payment_method"));
                                    // Only the JSON branch rejects an unknown code, by throwing
                                    // with the field name and the raw string; the other branches
                                    // keep whatever fromCode returns.
                                    if (paymentMethod == null) {
                                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "payment_method",
                                                json.getString("payment_method"));
                                    }
                                } else {
                                    // An explicit JSON null clears the method, while a missing key
                                    // leaves it unchanged.
                                    paymentMethod = null;
                                }
                            }
                        } catch (JSONException e) {
                            throw new AppException(R.string.error_cloud_entity_load_get_arg, e,
                                    new Object[]{"payment_method"});
                        }
                        // The value that results, whether unchanged, parsed or null, goes to
                        // CursorUtils.checkValue with the field name and false, the same flag the
                        // plain getters receive.
                        CursorUtils.checkValue("payment_method", paymentMethod, false);
                    } else {
                        // Any other storage type, or a source that is null, leaves no method at
                        // all.
                        paymentMethod = null;
                    }
                }
            }
        }
        this.payment_method = paymentMethod;

        this.code = ra.getString(this.code, "code", false);
        this.name = ra.getString(this.name, "name", false);
        this.discount_factor = ra.getDecimal(this.discount_factor, "discount_factor", false);
        // Unlike the fields above, picture_id and picture pass true as the last getter argument.
        this.picture_id = ra.getLong(this.picture_id, "picture_id", true);
        this.picture = ra.getString(this.picture, "picture", true);

        if (isRemote) {
            // Here the status comes from the accessor's getSyncStatus, not from a manually read
            // column.
            this.sync_status = ra.getSyncStatus();
        }
    }

    private RecordAccessor saveData(RecordAccessor ra, boolean toJson, boolean withSyncStatus
    ) throws JSONException {
        if (toJson) {
            ra.put("payment_type_id", this.id);
        }
        ra.put("payment_type_uid", this.payment_type_uid);
        ra.put("code", this.code);
        ra.put("name", this.name);
        // The method is stored by its code, the same string that PaymentMethod3.fromCode reads
        // back in loadData and that getFirstByMethod binds.
        ra.put("payment_method", this.payment_method == null ? null : this.payment_method.code);
        ra.put("picture_id", this.picture_id);
        ra.put("picture", this.picture);
        ra.put("discount_factor", this.discount_factor);
        if (withSyncStatus) {
            ra.put("sync_status", this.sync_status);
        }
        return ra;
    }



    public static ArrayList<PaymentType> query() {
        // No ordering is given, so the row order is whatever the database returns.
        String sql = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, PaymentType.class, sql, null
        );
    }

    public static ArrayList<PaymentType> queryBySyncStatus(DocumentStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        return _queryAll(TABLE, ID, PaymentType.class, sql, new String[]{
                FormatUtils.valueToString(syncStatus)});
    }

    public static ArrayList<PaymentType> querySearch(String filter) {
        // The search clause covers name and code; if it comes back empty, the query lists every
        // row sorted by name.
        String like = QueryHelpers.searchClause(filter, "name", "code");
        String sql = "SELECT * FROM " + TABLE;
        if (!TextUtils.isEmpty(like)) {
            sql += " WHERE " + like;
        }
        sql += " ORDER BY name";
        String[] likeParams = QueryHelpers.searchArgument(filter);
        // The search arguments are joined with a copy of themselves, and the doubled array is
        // bound to the clause.
        String[] params = FormatUtils.concatArrays(likeParams, likeParams);
        return _queryAll(TABLE, ID, PaymentType.class, sql, params
        );
    }

    public static String getNextCode(Character year) {
        // Returns QueryHelpers.nextCode's result for this table, the given year character and 'N'.
        return QueryHelpers.nextCode(TABLE, year, 'N');
    }

    public static PaymentType getIfPresent(Long paymentTypeId) {
        // A null id gives null without a query; otherwise the value is unboxed and loaded by key.
        if (paymentTypeId != null) {
            return PaymentType.get(paymentTypeId.longValue());
        }
        return null;
    }


    public static PaymentType getByName(String occupationName) {
        PaymentType result = null;
        // A null name yields null without querying; the match is exact on name.
        if (occupationName != null) {
            String sql = "SELECT * FROM " + TABLE + " WHERE name = ?";
            String[] params = {occupationName};
            result = _queryFirst(TABLE, ID, PaymentType.class, sql, params);
        }
        return result;
    }

    public static PaymentType getByCode(String occupationCode) {
        PaymentType result = null;
        if (occupationCode != null) {
            String sql = "SELECT * FROM " + TABLE + " WHERE code = ?";
            String[] params = {occupationCode};
            result = _queryFirst(TABLE, ID, PaymentType.class, sql, params);
        }
        return result;
    }

    public static PaymentType getFirstByMethod(PaymentMethod3 paymentMethod) {
        PaymentType result = null;
        if (paymentMethod != null) {
            // Ordering by payment_type_id makes the oldest matching type, the one with the lowest
            // key, come first.
            String sql = "SELECT * FROM " + TABLE + " WHERE payment_method = ? ORDER BY payment_type_id";
            String[] params = {paymentMethod.code};
            result = _queryFirst(TABLE, ID, PaymentType.class, sql, params);
        }
        return result;
    }

    public static PaymentType getByNameAndMethod(PaymentMethod3 paymentMethod, String occupationName
    ) {
        PaymentType result = null;
        // The name must be non-blank and the method non-null; otherwise null is returned.
        if (paymentMethod != null && occupationName != null && !occupationName.trim().isEmpty()) {
            String sql = "SELECT * FROM " + TABLE + " WHERE payment_method = ? AND " +
                    "name like ? ORDER BY payment_type_id";
            // The name is bound to a LIKE, so a name containing % or _ matches as a pattern, and
            // SQLite's LIKE ignores ASCII letter case.
            String[] params = {paymentMethod.code, occupationName};
            result = _queryFirst(TABLE, ID, PaymentType.class, sql, params);
        }
        return result;
    }

    // GENERIC METHODS THAT SHOULD WORK IN ANY CLASS WITHOUT CHANGING

    @Override
    public void save() {
        // A plain save stores the type as READY; saveJson, used for data from the cloud, stores it
        // as SENT.
        save(DocumentStatus.READY);
    }

    public static PaymentType get(long id) {
        return _get(TABLE, ID, PaymentType.class, id);
    }

    @Override
    public PaymentType get(String uid) {
        String where = "SELECT * FROM " + TABLE + " WHERE " + "payment_type_uid" + " = ?";
        return _queryFirst(TABLE, ID, PaymentType.class, where, new String[]{uid});
    }

    public void save(DocumentStatus syncStatus) {
        ContentValues values = new ContentValues();
        // The fields come from putContentValues with the status the object already holds; a
        // non-null syncStatus argument then overwrites the sync_status column.
        this.putContentValues(values, false);

        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtils.valueToString(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Log tag kept local to this method, as in putToContainer and loadFromBundle.
        String LOG = "SyncableEntity";
        RecordAccessor ra = new RecordAccessor(cursor);
        try {
            // A cursor row supplies the key and sync_status; errors are only logged, so the object
            // may be partly loaded.
            this.loadData(ra, true, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void putToContainer(RecordAccessor container, boolean toJson, boolean withSyncStatus) {
        String LOG = "SyncableEntity";
        try {
            this.saveData(container, toJson, true);
        } catch (JSONException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

        @Override
    public void loadFromJson(JSONObject jsonObject) throws AppException {
        try {
            RecordAccessor ra = new RecordAccessor(jsonObject);
            // The key and sync_status are not read from JSON; a failure is re-thrown as a
            // cloud-load error with the original message.
            this.loadData(ra, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

        @Override
    public JSONObject putToJson() {
        try {
            // The JSON omits the local key and sync_status; a JSONException is reported and null
            // is returned.
            RecordAccessor ra = this.saveData(new RecordAccessor(new JSONObject()), false, false);
            return ra.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

        @Override
    public void markSent() {
        // The base class marks this row as sent, using the table and key column.
        this.baseMarkSent(TABLE, ID);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same six fields that equals compares, in a fixed order with the factor 31,
        // so equal objects hash the same.
        result = 31 * result + (discount_factor == null ? 0 : discount_factor.hashCode());
        result = 31 * result + (code == null ? 0 : code.hashCode());
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (payment_method == null ? 0 : payment_method.hashCode());
        result = 31 * result + (payment_type_uid == null ? 0 : payment_type_uid.hashCode());
        result = 31 * result + (picture == null ? 0 : picture.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The base comparison runs first; the instanceof test then allows subclass instances too.
        if (!(obj instanceof PaymentType)) {
            return false;
        }
        PaymentType other = (PaymentType) obj;

        if (discount_factor == null) {
            if (other.discount_factor != null) {
                return false;
            }
        } else if (!discount_factor.equals(other.discount_factor)) {
            return false;
        }
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        // payment_method is compared by reference with != rather than equals.
        if (payment_method != other.payment_method) {
            return false;
        }
        if (payment_type_uid == null) {
            if (other.payment_type_uid != null) {
                return false;
            }
        } else if (!payment_type_uid.equals(other.payment_type_uid)) {
            return false;
        }
        if (picture == null) {
            if (other.picture != null) {
                return false;
            }
        } else if (!picture.equals(other.picture)) {
            return false;
        }


        return true;
    }


        @Override
    public void loadFromBundle(Bundle bundle, boolean forceId) {
        String LOG = "SyncableEntity";
        try {
            RecordAccessor ra = new RecordAccessor(bundle);
            // forceId decides whether the key is taken from the bundle; sync_status is read
            // whenever the bundle is loaded.
            this.loadData(ra, forceId, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }
}
