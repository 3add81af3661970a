package com.bumptech.glide;

import android.database.SQLException;

import java.util.Calendar;
import java.util.Date;

import app.config.ConfigStore;
import eu.ralsaren.pantheonra.entity.Invoice;
import licensing.LicenseType;

/**
 * The program's billing helpers under this name (no class of the image library): settings,
 * single-value queries and the edition the licence grants.
 */
public final class BillingUtil {

    private BillingUtil() {
    }

    /** A setting flag stored as "Y" / "N". */
    public static boolean getBooleanSetting(String name) {
        return ConfigStore.getBoolean(name);
    }

    /** The first column of the first row as a number; null when there is none. */
    public static Integer queryInteger(String sql, String[] args) {
        return QueryHelpers.queryInteger(sql, args);
    }

    /** Drops the cached settings-derived objects (see QueryHelpers.o). */
    public static void clearSettingsCache() {
        QueryHelpers.o();
    }

    /** A valid licence that is not the demo one. */
    public static boolean isFullVersion() {
        LicenseType type = QueryHelpers.Q();
        return type != null && type != LicenseType.DEMO;
    }

    /** The licence is not the demo one. */
    public static boolean isNotDemo() {
        return QueryHelpers.Q() != LicenseType.DEMO;
    }

    /**
     * The system clock is not set back before the last paid invoice, and the invoice (when it has a
     * date) belongs to the current year.
     */
    public static boolean isSystemDateAndYearValid(Invoice invoice) {
        Date now = new Date();
        Invoice last = Invoice.queryLastFinishedInvoice();
        if (last != null && last.invoice_uts != null && now.before(last.invoice_uts))
            return false;
        Calendar year = Calendar.getInstance();
        int currentYear = year.get(Calendar.YEAR);
        year.setTime(invoice.invoice_uts == null ? now : invoice.invoice_uts);
        return year.get(Calendar.YEAR) == currentYear;
    }

    /** The invoice has a date, and it is not in the future. */
    public static boolean isInvoiceDateValid(Invoice invoice) {
        return invoice.invoice_uts != null && !invoice.invoice_uts.after(new Date());
    }

    /** Saves the invoice; when the write fails (its uid taken meanwhile) it gets a fresh uid and is saved once more. */
    public static void saveInvoiceWithRetry(Invoice invoice) {
        try {
            invoice.saveAndCommit();
        } catch (SQLException e) {
            QueryHelpers.ensureUniqueUid(invoice);
            invoice.saveAndCommit();
        }
    }
}
