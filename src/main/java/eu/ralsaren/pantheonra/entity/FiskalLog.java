/*
 * Keeps a record of one fiscal request and its response as a row in tRA_LogFiskal, and moves that
 * record between the SQLite table, cursors and JSON. loadData and saveData hold the one mapping
 * between columns and fields. The cursor and container paths also carry the id and sync_status;
 * the JSON path carries neither. save() stores the row as READY and then, if the
 * fiskal_log_save_yn setting is on, writes the request as an XML file to the export folder.
 * saveJson stores the row as SENT, and the static queries pick rows by invoice, by sync status, by
 * readiness for sending, or by a fiscal attempt on one calendar day.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.database.DbSession;
import app.enums.DocumentStatus;
import app.holder.ErrorReporter;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class FiskalLog extends SyncableEntity implements IJsonifiable {

	public static final String	LOG		= "FiskalLog";
	
	/**
	 * Primary key column, passed with TABLE to each base-class helper called here.
	 */
	public static final String ID = "fiskal_log_id";
	
	/**
	 * Column that get(String) matches against fiskal_log_uid.
	 */
	public static final String UID = "fiskal_log_uid";
	public String fiskal_log_uid;
	
	public static final String TABLE = "tRA_LogFiskal";
	
	/**
	 * The code compares this with "E", "P" and "R". Only "R" rows are looked up by invoice_id,
	 * both for the file name and in hasInvoiceFiscalAttemptOnCalendarDay.
	 */
	public String request_type;
	public String request_ref;
	public String response_ref;
	public Date request_uts;
	public Date response_uts;
	public Integer tz;
	public Long invoice_id;
	public String zki;
	public String jir;
	public Integer error_count;
	public String error_code;
	public String error_message;
	public String request;
	public String response;
	
	/**
	 * Gives each new instance a random uid before it is ever saved. loadData replaces it when a
	 * stored or received record is loaded.
	 */
	public FiskalLog() {
		super();

		fiskal_log_uid = FormatUtils.randomUuid();
	}

	/**
	 * Runs after the row is saved. It writes the raw request to "<request type name>.xml" in the
	 * export directory and then hands the file to publishToTree, all only when the
	 * fiskal_log_save_yn setting is on.
	 */
	private void autoTestLog() {
		
		final Date deadline = FiscalConfig.croatiaDeadline;
		
		if (ConfigStore.getBoolean("fiskal_log_save_yn"))
		{
			final File exportDir = AppUtils.getExportDir(FiscalConfig.getFiskalLogSavePath(), "MobilnaBlagajna/Fiskal_Log");

			try {
				
				// For "R" the name comes from the invoice's invoice_ref with "/" replaced by "-",
				// so "15/1" gives "Fiskal log invoice 15-1.xml" and not a subfolder path.
				String xmlName = "";
				if (request_type.equals("E")) xmlName = "Fiskal log ECHO TEST.xml";
				else if (request_type.equals("P")) xmlName = "Fiskal log Poslovni prostor.xml";
				else if (request_type.equals("R")) 
				{
					Invoice invoice = Invoice.get(invoice_id);
					xmlName = "Fiskal log invoice " + invoice.invoice_ref.replace("/", "-") + ".xml";
				}
				
				Log.log(3, LOG, "Saving report " + xmlName);
				final File xmlFile = new File(exportDir, xmlName);

				String xml = "";
				// request may hold either XML text or JSON. Text that does not start with an XML
				// prolog is parsed as a JSONObject and converted.
				if (request.startsWith("<?xml")) xml = request;
				else xml = AppUtils.jsonToXml(new JSONObject(request), null);
				
				final BufferedWriter writer = new BufferedWriter(new FileWriter(xmlFile));
				// The finally block closes the writer even when write throws. The exception then
				// reaches the catch below.
				try {
					writer.write(xml);
				} finally {
					writer.close();
				}
				AppUtils.publishToTree(xmlFile, FiscalConfig.getFiskalLogSavePath());
				
			} 
			catch (Exception exC) {
				Log.warnWithException(LOG, "Error saving report", exC);
			}
		}
		
		
	}
	
	public static FiskalLog get(long id) {

		return _get(TABLE, ID, FiskalLog.class, id);
	}


	/**
	 * Returns true if at least one "R" request for the invoice has request_uts within the local
	 * calendar day that contains dayAnchor.
	 */
	public static boolean hasInvoiceFiscalAttemptOnCalendarDay(long invoiceId, Date dayAnchor) {

		SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();

		// Truncates the anchor to local midnight. An anchor at 14:37 on some day becomes
		// 00:00:00.000 of that same day.
		Calendar dayStartCal = Calendar.getInstance();
		dayStartCal.setTime(dayAnchor);
		dayStartCal.set(Calendar.HOUR_OF_DAY, 0);
		dayStartCal.set(Calendar.MINUTE, 0);
		dayStartCal.set(Calendar.SECOND, 0);
		dayStartCal.set(Calendar.MILLISECOND, 0);

		// The clone keeps the start unchanged. Adding one DATE gives the next midnight, and
		// Calendar handles month and year rollover, so the range is the half-open interval [start,
		// next midnight).
		Calendar dayEndCal = (Calendar) dayStartCal.clone();
		dayEndCal.add(Calendar.DATE, 1);

		Date dayFirstDate  = dayStartCal.getTime();
		Date dayFollowingDate = dayEndCal.getTime();

		// The bounds are formatted with formatSqlDateTime, the same formatter saveData uses for
		// request_uts, so the range test compares values written the same way.
		Cursor c = db.rawQuery(
			"SELECT 1 FROM " + TABLE +
				" WHERE " + "invoice_id = ?" +
				" AND request_type = 'R'" +
				" AND " + "request_uts >= ?" +
				" AND " + "request_uts < ?" +
				" LIMIT 1",
			new String[] {
				Long.toString(invoiceId),
				FormatUtils.formatSqlDateTime(dayFirstDate),
				FormatUtils.formatSqlDateTime(dayFollowingDate),
			});

		// moveToFirst is true only when the LIMIT 1 query found a row. The finally block closes
		// the cursor on both outcomes.
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
	
	/**
	 * Holds the single field mapping for reading. idLong decides whether the numeric id is read,
	 * and loadSync decides whether sync_status is read. Each getter receives the current field
	 * value, the column name and a flag.
	 */
	private void loadData(final RecordAccessor container,
			boolean idLong, boolean loadSync) throws AppException {
		
		if (idLong) id = container.getLong(id, "fiskal_log_id", false);
		fiskal_log_uid = container.getString(fiskal_log_uid, "fiskal_log_uid", false);

		request_type = container.getString(request_type, "request_type", true);
		request_ref = container.getString(request_ref, "request_ref", true);
		response_ref = container.getString(response_ref, "response_ref", true);
		request_uts = container.getDate(request_uts, "request_uts", true);
		response_uts = container.getDate(response_uts, "response_uts", true);
		tz = container.getInteger(tz, "tz", true);
		invoice_id = container.getLong(invoice_id, "invoice_id", true);
		zki = container.getString(zki, "zki", true);
		jir = container.getString(jir, "jir", true);
		error_count = container.getInteger(error_count, "error_count", true);
		error_code = container.getString(error_code, "error_code", true);
		error_message = container.getString(error_message, "error_message", true);
		request = container.getString(request, "request", true);
		response = container.getString(response, "response", true);

		// sync_status is stored as a code and turned back into a DocumentStatus here.
		if (loadSync)
    		sync_status = DocumentStatus.fromCode(container.getString(null, "sync_status", false));
	}
	
	public static ArrayList<FiskalLog> query() {

		return _queryAll(TABLE, ID, FiskalLog.class, "SELECT * FROM " + TABLE, null);
	}
	
	public static ArrayList<FiskalLog> queryByInvoiceId(long invoiceId) {
		
		return _queryAll(TABLE, ID, FiskalLog.class,
				"SELECT * FROM " + TABLE + " WHERE " + "invoice_id" + " = " + invoiceId, null);
	}

	/**
	 * Vrni vse zapise logov z danim statusom, lahko LIMIT velikosti
	 */
	public static ArrayList<FiskalLog> queryBySyncStatus(DocumentStatus syncStatus, Long limit) {

		// A null limit leaves the query without a LIMIT clause, so all matching rows are returned.
		String query = "SELECT * FROM " + TABLE + " WHERE " + "sync_status" + " = ?";
		if (limit != null) query += " LIMIT " + limit.toString();
		
		return _queryAll(TABLE, ID, FiskalLog.class, query, new String[] {
				FormatUtils.valueToString(syncStatus),
		});
	}



	/**
	 * Vrni zapise logov za pošiljanje: brez invoice_id ali vezane na premike s statusom R ali S, lahko LIMIT velikosti
	 */
	public static ArrayList<FiskalLog> queryForSending(Long limit) {

		// Selects rows whose own sync_status is "R" and that either have no invoice, or whose
		// invoice_id appears in tRA_Move with sync_status "R" or "S". The three bind values fill
		// the three placeholders in that order.
		String query = "SELECT * FROM " + TABLE + " WHERE " + "sync_status" + " = ?"
		+ " AND (invoice_id is null OR invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE sync_status = ? OR sync_status = ?))";
		if (limit != null) query += " LIMIT " + limit.toString();
		
		return _queryAll(TABLE, ID, FiskalLog.class, query, new String[] {
				"R",
				"R",
				"S",
		});
	}

	
	/**
	 * Mirror of loadData, writing the same column names. Dates are formatted with
	 * formatSqlDateTime, and sync_status is written only when loadSync is true.
	 */
	private RecordAccessor saveData(final RecordAccessor container,
			boolean idLong, boolean loadSync) throws JSONException {
		
		if (idLong) container.put("fiskal_log_id", id);
		container.put("fiskal_log_uid", fiskal_log_uid);
		
		container.put("request_type", request_type);
		container.put("request_ref", request_ref);
		container.put("response_ref", response_ref);
		container.put("request_uts", FormatUtils.formatSqlDateTime(request_uts));
		container.put("response_uts", FormatUtils.formatSqlDateTime(response_uts));
		container.put("tz", tz);
		container.put("invoice_id", invoice_id);
		container.put("zki", zki);
		container.put("jir", jir);
		container.put("error_count", error_count);
		container.put("error_code", error_code);
		container.put("error_message", error_message);
		container.put("request", request);
		container.put("response", response);

		
		if (loadSync) container.put("sync_status", sync_status);
		
		return container;
	}
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}
	
	/**
	 * Two logs are equal only if they have the same class, super.equals holds, and every field
	 * compares equal, with two nulls counting as equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null
				|| getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		
		final FiskalLog that = (FiskalLog) o;
		if (fiskal_log_uid != null ? !fiskal_log_uid.equals(that.fiskal_log_uid)
				: that.fiskal_log_uid != null) return false;

		if (request_type != null ? !request_type.equals(that.request_type)
				: that.request_type != null) return false;
		if (request_ref != null ? !request_ref.equals(that.request_ref)
				: that.request_ref != null) return false;
		if (response_ref != null ? !response_ref.equals(that.response_ref)
				: that.response_ref != null) return false;
		if (request_uts != null ? !request_uts.equals(that.request_uts)
				: that.request_uts != null) return false;
		if (response_uts != null ? !response_uts.equals(that.response_uts)
				: that.response_uts != null) return false;
		if (tz != null ? !tz.equals(that.tz)
				: that.tz != null) return false;
		if (invoice_id != null ? !invoice_id.equals(that.invoice_id)
				: that.invoice_id != null) return false;
		if (zki != null ? !zki.equals(that.zki)
				: that.zki != null) return false;
		if (jir != null ? !jir.equals(that.jir)
				: that.jir != null) return false;
		if (error_count != null ? !error_count.equals(that.error_count)
				: that.error_count != null) return false;
		if (error_code != null ? !error_code.equals(that.error_code)
				: that.error_code != null) return false;
		if (error_message != null ? !error_message.equals(that.error_message)
				: that.error_message != null) return false;
		if (request != null ? !request.equals(that.request)
				: that.request != null) return false;
		if (response != null ? !response.equals(that.response)
				: that.response != null) return false;

		return true;
	}
	
	/**
	 * Instance lookup required by IJsonifiable. Returns the first row with this uid, whatever this
	 * object holds.
	 */
	@Override
	public FiskalLog get(String fiskal_log_uid) {
		return _queryFirst(TABLE, ID, FiskalLog.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", new String[] { fiskal_log_uid });
	}

	/**
	 * Uses the same fields as equals, in the same order, so equal objects get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (fiskal_log_uid != null ? fiskal_log_uid.hashCode() : 0);

		result = 31 * result + (request_type != null ? request_type.hashCode() : 0);
		result = 31 * result + (request_ref != null ? request_ref.hashCode() : 0);
		result = 31 * result + (response_ref != null ? response_ref.hashCode() : 0);
		result = 31 * result + (request_uts != null ? request_uts.hashCode() : 0);
		result = 31 * result + (response_uts != null ? response_uts.hashCode() : 0);
		result = 31 * result + (tz != null ? tz.hashCode() : 0);
		result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
		result = 31 * result + (zki != null ? zki.hashCode() : 0);
		result = 31 * result + (jir != null ? jir.hashCode() : 0);
		result = 31 * result + (error_count != null ? error_count.hashCode() : 0);
		result = 31 * result + (error_code != null ? error_code.hashCode() : 0);
		result = 31 * result + (error_message != null ? error_message.hashCode() : 0);
		result = 31 * result + (request != null ? request.hashCode() : 0);
		result = 31 * result + (response != null ? response.hashCode() : 0);

		return result;
	}
	
	/**
	 * Loads the id and sync_status as well. An AppException is only logged at debug level, so
	 * fields read before the failure keep their new values.
	 */
	@Override
	public void loadFromCursor(Cursor c) {

		final RecordAccessor container = new RecordAccessor(c);
		try {
    		loadData(container, true, true);
    		
        } catch (AppException exA) {
    		Log.debugWithException(LOG, exA.getMessage(), exA);
    	}
	}

	/**
	 * Reads neither the id nor sync_status from JSON. Any load error is rethrown wrapped in the
	 * error_cloud_entity_load_arg resource message.
	 */
	@Override
    public void loadFromJson(JSONObject o) throws AppException {

		try
        {
        	final RecordAccessor container = new RecordAccessor(o);

        	loadData(container, false, false);
        	
        } catch (AppException exA) {
        	throw new AppException(R.string.error_cloud_entity_load_arg, exA, exA.getMessage());
        }
    }
	
	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	/**
	 * Passes eraseId as the flag that decides whether the id is written, and always writes
	 * sync_status.
	 */
	@Override
	public void putToContainer(RecordAccessor container, boolean eraseId, boolean acceptNull) {

		try {
			saveData(container, eraseId, true);
			
        } catch (JSONException exJ) {

        	Log.debugWithException(LOG, exJ.getMessage(), exJ);
        }
	}
	
	/**
	 * Builds JSON without the id or sync_status. On a JSONException it reports the error and
	 * returns null, so callers must handle null.
	 */
	@Override
	public JSONObject putToJson() {

		try
        {
			final RecordAccessor container = new RecordAccessor(new JSONObject());

			saveData(container, false, false);

            return container.json;
            
        } catch (JSONException exJ) {

        	ErrorReporter.report(exJ, R.string.error_cloud_entity_save);
        	return null;
        }
	}
	
	/**
	 * The row is written as READY before autoTestLog runs, so a failure in writing the file cannot
	 * undo the save.
	 */
	@Override
	public void save() {
		save(DocumentStatus.READY);
		
		autoTestLog();
	}



	/**
	 * A null status saves the row through putContentValues as it is. Otherwise any "syncStatus"
	 * entry is removed, and the status code is put under the "sync_status" column.
	 */
	public void save(DocumentStatus syncStatus) {

		final ContentValues cv = new ContentValues();
		putContentValues(cv, false);
		
		if (syncStatus != null)
		{
			cv.remove("syncStatus");
			cv.put("sync_status", syncStatus.code);
		}
		
		_save(TABLE, ID, cv);
	}

	/**
	 * Records loaded from JSON are saved with status SENT, unlike save(), which uses READY.
	 */
	@Override
	public void saveJson() {
		save(DocumentStatus.SENT);
	}
	
	/**
	 * Leaves out the request and response bodies and the timestamps, so log lines stay short.
	 */
	@Override
	public String toString() {
		return LOG + " request_type=" + request_type + ", request_ref=" + request_ref
				+ ", response_ref=" + response_ref
				+ ", invoice_id=" + invoice_id
				+ ", zki=" + zki + ", jir=" + jir
				+ ", error_count=" + error_count
				+ ", error_code=" + error_code + ", error_message=" + error_message;
	}
}
