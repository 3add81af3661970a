/*
 * Sends the server a daily count of paid sales invoices that still have no jir_code. The intent is
 * handled on the IntentService worker thread only when the check action is present and fiscal
 * reporting is enabled. A backup server never reports. A report also waits until 24 hours have
 * passed since the last recorded send time. The count covers invoices from the start of 2016 up to
 * 48 hours before now, and it is posted to a cloud endpoint.
 */
package eu.ralsaren.pantheonra.obvimex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.BackupSettings;
import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.config.AppSettings;
import eu.ralsaren.pantheonra.cloud.CloudRequest;
import eu.ralsaren.pantheonra.database.DatabaseHolder;
import eu.ralsaren.pantheonra.util.DateUtil;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that sends error reports to server
 */
public class ObvimexReportService extends IntentService {
	private final String logTag = "ObvimexReportService";

	/**
	 * Callers use this to queue a check, and onHandleIntent then runs it away from the calling
	 * thread.
	 */
	public static void startReportCheck(Context context) {
		Intent intent = new Intent(context, ObvimexReportService.class);
		intent.setAction("eu.ralsaren.pantheonra.obvimex.action.CHECK_AND_SEND_REPORT");
		context.startService(intent);
	}

	public ObvimexReportService() {
		super("ObvimexReportService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null
				&& "eu.ralsaren.pantheonra.obvimex.action.CHECK_AND_SEND_REPORT".equals(intent.getAction())
				&& AppSettings.isFiscalReportEnabled()) {

			checkAndSendReport();
		}
	}

	private void checkAndSendReport() {
		if (!BackupSettings.isBackupServer()) {
			Calendar someDaysAgo = Calendar.getInstance();
			// Subtracts 24 hours: at 10:00 on Tuesday the limit is 10:00 on Monday, and a report
			// goes out only if the last one is older than that.
			someDaysAgo.add(Calendar.HOUR, -24);

			// A null time means no report has been recorded yet, so one is sent right away.
			if (AppSettings.getLastFiscalReportTime() == null ||
					someDaysAgo.getTime().after(AppSettings.getLastFiscalReportTime())) {

				// count unfiscalized sales invoices
				Calendar twoDaysAgo = Calendar.getInstance();
				twoDaysAgo.add(Calendar.HOUR, -(2 * 24));
				// Only invoices older than 48 hours are counted; at 10:00 on Wednesday the cutoff
				// is 10:00 on Monday.
				Date invoiceCutOffDate = twoDaysAgo.getTime();

				SQLiteDatabase db = DatabaseHolder.getInstance().getDatabase();
				int count = 0;
				final Cursor cursor = db.rawQuery(
						"SELECT count(*) FROM tRA_Move " +
								"WHERE invoice_type = 'I' AND invoice_uts >= '2016-01-01' " +
								"AND invoice_uts < ? " +
								"AND is_paid = 'Y' AND jir_code IS NULL ",
						new String[] {DateUtil.toDbDate(invoiceCutOffDate)});
				try {
					// If the query returns no row, the count stays 0 and a report of 0 is still
					// sent.
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
				} finally {
					// Closed in finally, so the cursor is released even if reading the value
					// throws.
					cursor.close();
				}

				// create request
				final CloudRequest request = new CloudRequest("error_report/fiscal_report", true);

				// create report
				JSONObject report = new JSONObject();
				try {
					report.put("unfiscalized_invoices", count);
					// The send comes before the time is stored, so a failed send leaves the old
					// time unchanged and the next check tries again.
					request.send(report);

					// remember when the report was sent
					AppSettings.setLastFiscalReportTime(Calendar.getInstance().getTime(), true);
				} catch (JSONException e) {
					Log.error(logTag, "error creating unfiscalized invoices server report", e);
				} catch (CloudException e) {
					Log.error(logTag, "error sending unfiscalized invoices server report", e);
				}
			}
		}
	}
}
