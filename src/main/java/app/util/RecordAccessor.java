/*
 * Reads and writes named fields through one interface over a Bundle, a Cursor, ContentValues or a
 * JSONObject. The constructor used fixes storageType and fills the matching field; each getter and
 * put then runs only the branch for that type, and a getter whose branch does not apply returns
 * null. Each backend keeps its own form: money is unscaled text in a Bundle, an integer scaled by
 * MoneyAmount.ONE_MILLION in ContentValues and the cursor, and six-decimal text in JSON. Cursor
 * writes go to fail().
 */
package app.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.enums.CodedEnum;
import app.enums.DocumentStatus;
import app.fiscal2.MoneyAmount;

/**
 * Unified uniform accessor for different ways to access cursor, bundle, content values or JSON
 */
public final class RecordAccessor {

    // 1 = bundle, 2 = cursor, 3 = content values, 4 = JSON
    public final int storageType;

    /**
     * Only the field matching storageType is set; the others stay null.
     */
    public Cursor cursor;
    public Bundle bundle;
    public ContentValues values;
    public JSONObject json;

    /**
     * A null bundle is replaced with an empty one, so reads find no keys and return null instead
     * of failing.
     */
    public RecordAccessor(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        this.bundle = bundle;

        this.storageType = 1;
    }

    public RecordAccessor(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        this.values = values;

        this.storageType = 3;
    }

    /**
     * Unlike the other constructors, a null cursor is kept as is, and the cursor != null checks
     * then make each getter return null; reads come from the cursor's current row.
     */
    public RecordAccessor(Cursor cursor) {
        this.cursor = cursor;
        this.storageType = 2;
    }

    public RecordAccessor(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        this.json = json;

        this.storageType = 4;
    }

    /**
     * defaultValue and required take effect only on the JSON path, where they are passed on to
     * CursorUtils.
     */
    public MoneyAmount getDecimal(MoneyAmount defaultValue, String fieldName, boolean required) throws AppException {
        CursorUtils.initialize();
        MoneyAmount multiplier = MoneyAmount.ONE_MILLION;

        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey(fieldName) && bundle.getString(fieldName) != null) {
            // A bundle keeps the unscaled plain text that put writes, so it is parsed directly
            // without dividing.
            return new MoneyAmount(bundle.getString(fieldName));
        }

        // content values
        if (storageType == 3 && values != null) {
            // ContentValues hold the value scaled up by the same multiplier put applies, so
            // dividing restores the original scale, rounded by divideRounded6.
            return new MoneyAmount(values.getAsString(fieldName)).divideRounded6(multiplier);
        }

        // cursor
        if (storageType == 2 && cursor != null && CursorUtils.getCursorInteger(cursor, fieldName) != null) {
            int index = cursor.getColumnIndex(fieldName);
            // An SQL NULL column maps to null rather than zero.
            if (cursor.isNull(index)) {
                return null;
            }
            MoneyAmount amount = new MoneyAmount(cursor.getString(index));
            CursorUtils.initialize();
            return amount.divideRounded6(multiplier);
        }

        // JSON
        if (storageType == 4 && json != null) {
            return CursorUtils.getJsonDecimal(defaultValue, fieldName, json, required);
        }
        return null;
    }

    /**
     * required reaches only the JSON lookup.
     */
    public Boolean getBoolean(String fieldName, Boolean required) {
        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey(fieldName)) {
            return bundle.getBoolean(fieldName);
        }

        // content values
        if (storageType == 3 && values != null) {
            // put writes booleans to ContentValues as "Y"/"N", so "Y" maps to true first; any
            // other value, including "N", goes through ContentValues.getAsBoolean, and a missing
            // key gives null.
            return "Y".equals(values.getAsString(fieldName)) ? Boolean.TRUE : values.getAsBoolean(fieldName);
        }

        // cursor
        if (storageType == 2 && cursor != null) {
            return CursorUtils.getCursorBoolean(cursor, fieldName);
        }

        // JSON
        if (storageType == 4 && json != null) {
            return CursorUtils.getJsonBoolean(required, fieldName, json);
        }
        return null;
    }

    public Date getDate(Date defaultValue, String fieldName, boolean required) {
        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey(fieldName)) {
            // Bundles carry dates as epoch milliseconds, matching what put writes.
            long dateLong = bundle.getLong(fieldName);
            return new Date(dateLong);
        }

        // content values
        if (storageType == 3 && values != null) {
            // ContentValues carry SQL-formatted text; null or unparseable text returns null.
            return FormatUtils.parseSqlDateTime(values.getAsString(fieldName));
        }

        // cursor
        if (storageType == 2 && cursor != null) {
            return CursorUtils.getCursorDate(cursor, fieldName);
        }

        // JSON
        if (storageType == 4 && json != null) {
            return CursorUtils.getJsonDate(defaultValue, fieldName, json, required);
        }
        return null;
    }

    public Integer getInteger(Integer defaultValue, String fieldName, boolean required) {
        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey(fieldName)) {
            // containsKey is checked first because Bundle.getInt returns 0 for a missing key,
            // which would pass off an absent field as a real zero.
            return bundle.getInt(fieldName);
        }

        // content values
        if (storageType == 3 && values != null) {
            // ContentValues does its own conversion, and a missing key returns null.
            return values.getAsInteger(fieldName);
        }

        // cursor
        if (storageType == 2 && cursor != null) {
            return CursorUtils.getCursorInteger(cursor, fieldName);
        }

        // JSON
        if (storageType == 4 && json != null) {
            return CursorUtils.getJsonInteger(defaultValue, fieldName, json, required);
        }
        return null;
    }

    public Long getLong(Long defaultValue, String fieldName, boolean required) throws AppException {
        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey(fieldName)) {
            return bundle.getLong(fieldName);
        }

        // content values
        if (storageType == 3 && values != null) {
            return values.getAsLong(fieldName);
        }

        // cursor
        if (storageType == 2 && cursor != null) {
            return CursorUtils.getCursorLong(cursor, fieldName);
        }

        // JSON
        if (storageType == 4 && json != null) {
            return CursorUtils.getJsonLong(defaultValue, fieldName, json, required);
        }
        return null;
    }

    public String getString(String defaultValue, String fieldName, boolean required) {
        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey(fieldName)) {
            return bundle.getString(fieldName);
        }

        // content values
        if (storageType == 3 && values != null) {
            return values.getAsString(fieldName);
        }

        // cursor
        if (storageType == 2 && cursor != null) {
            // The column index is looked up by name on each call.
            return cursor.getString(cursor.getColumnIndex(fieldName));
        }

        // JSON
        if (storageType == 4 && json != null) {
            return CursorUtils.getJsonString(defaultValue, fieldName, json, required);
        }
        return null;
    }

    /**
     * Only the JSON path validates: an unknown code there raises AppException, while the other
     * backends return whatever DocumentStatus.fromCode gives.
     */
    public DocumentStatus getSyncStatus() throws AppException {
        // bundle
        if (storageType == 1 && bundle != null && bundle.containsKey("sync_status")) {
            return DocumentStatus.fromCode(bundle.getString("sync_status"));
        }

        // content values
        if (storageType == 3 && values != null) {
            return DocumentStatus.fromCode(values.getAsString("sync_status"));
        }

        // cursor
        if (storageType == 2 && cursor != null) {
            return DocumentStatus.fromCode(cursor.getString(cursor.getColumnIndex("sync_status")));
        }

        // JSON
        if (storageType == 4 && json != null) {
            DocumentStatus syncStatus = null;
            try {
                // A missing key or a JSON null leaves syncStatus null, which is still passed to
                // checkSyncStatus.
                if (json.has("sync_status") && !json.isNull("sync_status")) {
                    syncStatus = DocumentStatus.fromCode(json.getString("sync_status"));
                    if (syncStatus == null) {
                        // unknown status code
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "sync_status", json.getString("sync_status"));
                    }
                }
            } catch (JSONException ex) {
                // propagate JSON get-value exception
                throw new AppException(R.string.error_cloud_entity_load_get_arg, ex, "sync_status");
            }

            // validate value
            CursorUtils.checkSyncStatus("sync_status", syncStatus, false);
            return syncStatus;
        }
        return null;
    }

    /**
     * Chooses the stored form from the runtime type of value, then writes only to the backend
     * named by storageType. Strings, CodedEnum codes and null all go through putString; any type
     * not listed goes to fail() with its simple class name.
     */
    public void put(String fieldName, Object value) throws JSONException {
        DecimalFormat df;

        // put into bundle, content values or JSON based on value type
        if (value instanceof Integer) {
            Integer castValue = (Integer) value;

            // bundle
            if (storageType == 1 && bundle != null) {
                bundle.putInt(fieldName, castValue);
            }

            // content values
            if (storageType == 3 && values != null) {
                values.put(fieldName, castValue);
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                json.put(fieldName, castValue);
            }
        } else if (value instanceof Long) {
            Long castValue = (Long) value;

            // bundle
            if (storageType == 1 && bundle != null) {
                bundle.putLong(fieldName, castValue);
            }

            // content values
            if (storageType == 3 && values != null) {
                values.put(fieldName, castValue);
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                json.put(fieldName, castValue);
            }
        } else if (value instanceof Double) {
            Double castValue = (Double) value;

            // bundle
            if (storageType == 1 && bundle != null) {
                bundle.putDouble(fieldName, castValue);
            }

            // content values
            if (storageType == 3 && values != null) {
                values.put(fieldName, castValue);
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                json.put(fieldName, castValue);
            }
        } else if (value instanceof Boolean) {
            Boolean castValue = (Boolean) value;

            // bundle
            if (storageType == 1 && bundle != null) {
                bundle.putBoolean(fieldName, castValue);
            }

            // content values
            if (storageType == 3 && values != null) {
                df = FormatUtils.moneyFormat;
                // ContentValues booleans are written as "Y"/"N", the form getBoolean reads back.
                values.put(fieldName, castValue ? "Y" : "N");
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                json.put(fieldName, castValue);
            }
        } else if (value instanceof String) {
            putString(fieldName, (String) value);
        } else if (value instanceof Character) {
            Character castValue = (Character) value;

            // bundle
            if (storageType == 1 && bundle != null) {
                bundle.putChar(fieldName, castValue);
            }

            // content values
            if (storageType == 3 && values != null) {
                values.put(fieldName, castValue.toString());
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                json.put(fieldName, castValue);
            }
        } else if (value instanceof CodedEnum) {
            putString(fieldName, ((CodedEnum) value).getCode());
        } else if (value instanceof Date) {
            Date castValue = (Date) value;

            // bundle
            if (storageType == 1 && bundle != null) {
                // Dates go into a bundle as epoch milliseconds, which getDate reads back.
                bundle.putLong(fieldName, castValue.getTime());
            }

            // content values
            if (storageType == 3 && values != null) {
                // The yyyy-MM-dd HH:mm:ss pattern drops milliseconds, so a round trip loses them.
                values.put(fieldName, FormatUtils.formatSqlDateTime(castValue));
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                // JSON gets the yyyy-MM-dd HH:mm:ss text of jsonDateTimeFormat.
                json.put(fieldName, FormatUtils.formatJsonDateTime(castValue));
            }
        } else if (value instanceof MoneyAmount) {
            MoneyAmount castValue = (MoneyAmount) value;
            CursorUtils.initialize();
            MoneyAmount multiplier = MoneyAmount.ONE_MILLION;

            // bundle
            if (storageType == 1 && bundle != null) {
                // Bundles keep the exact unscaled decimal text.
                bundle.putString(fieldName, castValue.toPlainString());
            }

            // content values
            if (storageType == 3 && values != null) {
                // Scales by the multiplier and rounds to an integer, so digits beyond that scale
                // are lost; getDecimal divides by the same value.
                values.put(fieldName, castValue.multiply(multiplier).roundToInteger().toPlainString());
            }

            // cursor
            if (storageType == 2) {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
            }

            // JSON
            if (storageType == 4 && json != null) {
                // JSON keeps the amount rounded to six decimal places as plain text.
                json.put(fieldName, castValue.roundToSixDecimals().toPlainString());
            }
        } else if (value == null) {
            // null carries no type, so it is stored as a null string.
            putString(fieldName, null);
        } else {
            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Type not supported : " + value.getClass().getSimpleName());
        }
    }

    /**
     * Null is handled per backend: a bundle skips the write and keeps any earlier value,
     * ContentValues store a null entry, and JSON stores JSONObject.NULL so the key is present.
     */
    public void putString(String fieldName, String value) throws JSONException {
        // bundle
        if (storageType == 1 && bundle != null) {
            if (value != null) {
                bundle.putString(fieldName, value);
            }
        }

        // content values
        if (storageType == 3 && values != null) {
            values.put(fieldName, value);
        }

        // cursor
        if (storageType == 2) {
            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Can't put values IN cursor");
        }

        // JSON
        if (storageType == 4 && json != null) {
            json.put(fieldName, (value == null) ? JSONObject.NULL : value);
        }
    }
}
