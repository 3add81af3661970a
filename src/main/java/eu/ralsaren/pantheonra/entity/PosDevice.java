/*
 * Maps rows of tRA_RefPosDevice to device objects holding a uid, a number, a company unit id and
 * an expiry date. Data comes in from a cursor or JSON and is written with save, which leaves the
 * id out of the column values. saveJson has an empty body and putToJson returns null, so neither
 * stores nor produces anything. markSent throws, while delete removes the row by its id.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class PosDevice extends Entity implements IJsonifiable {
	public static final String TABLE = "tRA_RefPosDevice";
	public static final String ID = "device_id";
	
	public static ArrayList<PosDevice> query() {
		// Returns every device row, in no particular order.
		String qStr = "SELECT * FROM " + TABLE;
		return _queryAll(TABLE, ID, PosDevice.class, qStr, null);
	}
	
	public static PosDevice get(long id) {
		return _get(TABLE, ID, PosDevice.class, id);
	}
	
	@Override
	public PosDevice get(String uid) {
		String qStr = "SELECT * FROM " + TABLE + " WHERE device_uid = ?";
		// The uid is bound as a parameter, and _queryFirst returns a single device for it.
		String[] args = { uid };
		return _queryFirst(TABLE, ID, PosDevice.class, qStr, args);
	}
	
	public String device_uid;
	public Integer device_number;
	public Long company_unit_id;
	public Date expiry_date;
	
	/**
	 * Call this method when you need to store the object in the DB.
	 */
	@Override
	public void save() {
		ContentValues cv = new ContentValues();
		// false keeps the id out of the values passed to _save.
		putContentValues(cv, false);
		
		_save(TABLE, ID, cv);
	}
	
	@Override
	public void saveJson() {
	}
		
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}	

	@Override
	public void markSent() {
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public void loadFromCursor(Cursor cursor) {		
		int columnIndex;
		columnIndex = cursor.getColumnIndex(ID);
		this.id = cursor.getLong(columnIndex);
		
		columnIndex = cursor.getColumnIndex("device_uid");
		device_uid = cursor.getString(columnIndex);
		// The numeric and date columns are read through CursorUtils by column name, while the id
		// and uid use raw cursor getters.
		device_number = CursorUtils.getInteger(cursor,"device_number");
		company_unit_id = CursorUtils.getLong(cursor,"company_unit_id");
		expiry_date = CursorUtils.getDate(cursor,"expiry_date");
	}
	
	@Override
	public void loadFromJson(JSONObject jsonObject) throws AppException {
		// The id is never taken from JSON; each reader receives the current field value along with
		// its key.
		try{
			device_uid = CursorUtils.readString(device_uid,"device_uid", jsonObject, false);
			device_number = CursorUtils.readInteger(device_number, "device_number", jsonObject, false);		
            company_unit_id= CursorUtils.readLong(company_unit_id, "company_unit_id", jsonObject, false);
            expiry_date = CursorUtils.readDate(expiry_date, "expiry_date", jsonObject, true);
		}
		catch (AppException e){
			// A reader failure is wrapped with the load-argument message, keeping the original as
			// cause.
			throw new AppException(R.string.error_cloud_entity_load_arg,e,e.getMessage());
		}
	}
	
	@Override
	public JSONObject putToJson() {
		// Returns null rather than a JSON object, so callers must handle null.
		return null;
	}
	
	@Override
	public void putToContainer(RecordAccessor rec, boolean withIdField,
			boolean forJson) {
		try {
			if (withIdField) { 
				rec.put(ID, id);	
			}
			rec.put("device_uid", device_uid);					
			rec.put("device_number", device_number);			
			rec.put("company_unit_id", company_unit_id);			
			// The expiry date is stored as SQL date-time text produced by FormatUtils, the form
			// that loadFromCursor reads back with CursorUtils.getDate.
			rec.put("expiry_date", FormatUtils.formatSqlDateTime(expiry_date));
		} catch (JSONException e) {
			Log.d("Entity", e.getMessage(), e);
		}		
	}

}
