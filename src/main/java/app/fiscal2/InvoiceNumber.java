/*
 * Creates document numbers from per-business-year NumberCounter sequences and formats them as
 * text. Each factory reads or prepares a named counter, asks NumberCounter.nextNumber for the next
 * value under a prefix, and wraps it with a type that toString uses to pick a layout. The journal
 * factory can seed its counter from journals already stored in tRA_CashReg.
 * setCurrentJournalNumber sets the counter by hand, but only while no journal exists from the
 * start of that year onward.
 */
package app.fiscal2;

import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.DocumentType;
import app.holder.ErrorReporter;
import app.util.FormatUtils;

import com.bumptech.glide.BillingUtil;

import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import si.a1.blagajna.R;

public final class InvoiceNumber {
    /**
     * Each factory sets this field and toString reads it, so an instance built directly must have
     * it assigned first.
     */
    public NumberCounter number;
    public final int type;

    public InvoiceNumber(int type) {
        this.type = type;
    }

    public static InvoiceNumber newDocumentScanNumber() throws CloudJsonException {
        int businessYear = FiscalConfig.getBusinessYear();
        // The prefix is S followed by the POS device number, or S0 when there is no device; device
        // 3 gives S3.
        String prefix = "S" + (FiscalConfig.getPosDevice() != null ? FiscalConfig.getPosDevice().device_number.intValue() : 0);
        NumberCounter number = NumberCounter.nextNumber(businessYear, "document_scan_number", prefix);
        final InvoiceNumber invoiceNumber = new InvoiceNumber(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy", Locale.US);
        invoiceNumber.number = number;
        return invoiceNumber;
    }

    public static InvoiceNumber newInventoryNumber() throws CloudJsonException {
        int businessYear = FiscalConfig.getBusinessYear();
        String prefix = "INV" + (FiscalConfig.getPosDevice() != null ? FiscalConfig.getPosDevice().device_number.intValue() : 0);
        NumberCounter number = NumberCounter.nextNumber(businessYear, "inventory_number", prefix);
        final InvoiceNumber invoiceNumber = new InvoiceNumber(1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy", Locale.US);
        invoiceNumber.number = number;
        return invoiceNumber;
    }

    public static InvoiceNumber newJournalNumber() throws CloudJsonException {
        NumberCounter number;
        int businessYear = FiscalConfig.getBusinessYear();
        Long nextStartingNumber = NumberCounter.readCounter(FiscalConfig.getBusinessYear(), "journal_number");
        if (nextStartingNumber == null || nextStartingNumber == 0) {
            // No counter yet: derive it from journals already stored for this year.
            Integer journalCount = BillingUtil.queryInteger("SELECT count(journal_id) FROM tRA_CashReg WHERE  strftime('%Y', start_uts)='" + String.valueOf(businessYear) + "'", null);
            int firstStartingNumber = journalCount == null ? 0 : journalCount.intValue();
            // Seeding happens only when the year already has journals; with none, nextNumber runs
            // on the missing or zero counter as it is.
            if (firstStartingNumber > 0) {
                Log.log(4, "InvoiceNumber", "Autosetting couters");
                int year = FiscalConfig.getBusinessYear();
                Entity companyUnit = FiscalConfig.getCompanyUnit();
                Entity posDevice = FiscalConfig.getPosDevice();
                // Both the company unit and the POS device must exist with ids; otherwise the
                // error is reported and null is returned without touching the counter.
                if (companyUnit == null || posDevice == null || companyUnit.id == null || posDevice.id == null) {
                    ErrorReporter.reportError(R.string.error_company_missing);
                    return null;
                }
                Integer maxJournalNumber = BillingUtil.queryInteger("SELECT max (anJournalNum) FROM tRA_CashReg WHERE  strftime('%Y', start_uts)='" + String.valueOf(year) + "'", null);
                // For example, with journals numbered up to 12 and a counter of 0, 12 is greater
                // than 0, so the counter is set to 12 before nextNumber runs. A maximum that is
                // not above the counter reports an error and returns null.
                if (maxJournalNumber != null && maxJournalNumber > 0) {
                    Long currentNumber = NumberCounter.readCounter(FiscalConfig.getBusinessYear(), "journal_number");
                    long newCounter = currentNumber != null ? currentNumber : 0;
                    if (((long) maxJournalNumber) <= newCounter) {
                        ErrorReporter.reportError(R.string.error_journal_number_not_bigger);
                        return null;
                    }
                    long counterValue = maxJournalNumber.intValue();
                    NumberCounter.setCounterValue(FiscalConfig.getBusinessYear(), counterValue, "journal_number", false);
                } else {
                    // Journals exist but none has a positive number, so a zero counter row is
                    // inserted.
                    NumberCounter.insertCounter(0, FiscalConfig.getBusinessYear(), "journal_number", 0);
                }
            }
        }
        DocType docType = DocType.getByType(DocumentType.PRIJEM);
        number = NumberCounter.nextNumber(businessYear, "journal_number", docType.acDocType);
        final InvoiceNumber invoiceNumber = new InvoiceNumber(2);
        invoiceNumber.number = number;
        return invoiceNumber;
    }

    public static void setCurrentJournalNumber(int businessYear, long number) throws CloudJsonException {
        String yearStr = String.valueOf(businessYear);
        Log.log(4, "InvoiceNumber", "setCurrentJournalNumber " + number + " year: " + yearStr);
        Calendar calendar = Calendar.getInstance();
        // Month 0 is January in Calendar, so this is midnight at the start of businessYear, with
        // milliseconds cleared.
        calendar.set(businessYear, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Integer journalCount = BillingUtil.queryInteger("SELECT COUNT(*) FROM tRA_CashReg WHERE start_uts >= '" + FormatUtils.formatSqlDateTime(calendar.getTime()) + "'", null);
        // Any journal starting at or after that moment, including one in a later year, blocks the
        // change: the error is reported and the counter stays as it was.
        if (journalCount != null && journalCount > 0) {
            ErrorReporter.reportError(R.string.error_journal_number_already_set);
            return;
        } else {
            NumberCounter.setCounterValue(businessYear, number, "journal_number", false);
        }
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 0:
                Country2 country = FiscalConfig.getCountry();
                // Type 0 with prefix S3, device 3 and number 17 prints S3-3-17 for Slovenia and
                // 17/S3/3 for other countries.
                return country == Country2.SLOVENIA ? number.prefix + "-" + number.deviceNumber + "-" + number.number : number.number + "/" + number.prefix + "/" + number.deviceNumber;
            case 1:
            default:
                // Types 1, 2 and any other value join the year part, prefix and number with
                // hyphens; businessYear % 100 has no leading zero, so a year ending in 05 prints
                // 5.
                return (number.businessYear % 100) + "-" + number.prefix + "-" + number.number;
        }
    }
}
