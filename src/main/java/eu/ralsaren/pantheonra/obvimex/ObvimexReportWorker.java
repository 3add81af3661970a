/*
 * Periodically reports the number of old, paid invoices that still have no JIR. doWork runs the
 * report only for the check-and-send action and only while fiscal mode is enabled.
 * sendUnfiscalizedReport skips the run if a report went out within the last 24 hours, counts
 * matching rows in tRA_Move, and posts the count to the report endpoint. It then stores the send
 * time, and that stored time drives the next throttle check.
 */
package eu.ralsaren.pantheonra.obvimex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.AppException;
import app.core.Site;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.FiscalConfig;
import app.config.ConfigStore;

import app.database.DbSession;

import app.sync.ApiClient;

/**
 * Reports the count of paid invoices without a JIR that are older than 48 hours,
 * at most once per 24 hours.
 */
public class ObvimexReportWorker extends Worker {

    public ObvimexReportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void sendUnfiscalizedReport() {
        if (Site.hasNoSites()) {
            return;
        }

        Calendar oneDayAgo = Calendar.getInstance();
        oneDayAgo.add(Calendar.HOUR, -24);

        // value is not used further
        Date croatiaDeadline = FiscalConfig.croatiaDeadline;
        // Skips when the last report is within 24 hours. A report sent 10 hours ago is later than
        // oneDayAgo, so this returns; one sent 30 hours ago is earlier, so the report proceeds. An
        // exactly equal time also returns.
        if (ConfigStore.getDate("fiskal_report_datetime") != null && !oneDayAgo.getTime().after(ConfigStore.getDate("fiskal_report_datetime"))) {
            return;
        }

        int unfiscalizedCount = 0;

        // Only invoices dated more than 48 hours ago are counted, so recent ones still within
        // normal fiscalization are left out.
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.HOUR, -48);
        Date twoDaysAgoTime = twoDaysAgo.getTime();

        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();

        final String query = "SELECT count(*) FROM tRA_Move WHERE invoice_type = 'I' "
                + "AND invoice_uts >= '2016-01-01' AND invoice_uts < ? AND is_paid = 'Y' "
                + "AND jir_code IS NULL ";

        Cursor cursor = db.rawQuery(query, new String[]{FormatUtils.formatSqlDateTime(twoDaysAgoTime)});
        // The cursor is closed even if reading the count throws.
        try {
            if (cursor.moveToFirst()) {
                unfiscalizedCount = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        ApiClient reportService = new ApiClient("error_report/fiscal_report", true);

        JSONObject data = new JSONObject();
        try {
            data.put("unfiscalized_invoices", unfiscalizedCount);

            // The timestamp is stored only after postJson returns, so a failed send leaves the
            // throttle open for the next run.
            reportService.postJson(data, true, true);
            ConfigStore.setDate("fiskal_report_datetime", Calendar.getInstance().getTime());
            Log.log(3, "Config Fiscal", "Fiscal Report Time" + ConfigStore.getDate("fiskal_report_datetime"));
        } catch (JSONException e) {
            Log.errorWithException("ObvimexReportWorker", "Error creating report", e);
        } catch (AppException e) {
            Log.errorWithException("ObvimexReportWorker", "Error sending report", e);
        }
    }

    @NonNull
    @Override
    public final Result doWork() {
        try {
            // A missing or different action does nothing and still counts as success.
            String action = getInputData().getString("action");

            if ("eu.ralsaren.pantheonra.obvimex.action.CHECK_AND_SEND_REPORT".equals(action) && FiscalConfig.isFiscalEnabled()) {
                sendUnfiscalizedReport();
            }

            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }
}
