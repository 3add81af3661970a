/*
 * Builds, formats and resets document numbers around a NumberCounter row taken from the counter
 * table. create draws the next value through NumberCounter.nextNumber, and toString lays the
 * counter out in a country-dependent format. The two reset methods clear the numbers of unbilled
 * regular or storno invoices. When invoices were cleared they rewind the output counter through
 * nextCounterValue, which keeps it at or above the highest number already stored for this unit,
 * device and year.
 */
package app.fiscal2;

import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.DocumentType;
import app.enums.DocumentType2;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;

public class InvoiceNumbering {

    /**
     * Carries the number, unit reference, device number, year and prefix that the formatting
     * reads.
     */
    public final NumberCounter counter;

    public InvoiceNumbering(long companyUnitId, long deviceId, long number, String companyUnitRef,
                            int deviceNumber, int year, String prefix) {
        this.counter = new NumberCounter(companyUnitId, deviceId, number, companyUnitRef,
                deviceNumber, year, prefix);
    }

    public InvoiceNumbering(NumberCounter counter) {
        this.counter = counter;
    }

    @Override
    public String toString() {
        Country2 country = FiscalConfig.getCountry();
        long no = counter.number;
        int deviceNumber = counter.deviceNumber;
        String location = counter.companyUnitRef;
        // Slovenia puts the unit first, e.g. unit "P1", device 2, number 15 gives "P1-2-15"; every
        // other country gives "15/P1/2".
        if (country == Country2.SLOVENIA) {
            return location + '-' + deviceNumber + '-' + no;
        } else {
            return no + "/" + location + "/" + deviceNumber;
        }
    }

    public static InvoiceNumbering create(int businessYear, String type)
            throws CloudJsonException {
        // The document type is fixed to POS output, so the prefix is always that type's acDocType,
        // whatever counter name is passed.
        DocType docType = DocType.getByType(DocumentType.IZLAZNI_POS);
        NumberCounter counter = NumberCounter.nextNumber(businessYear, type, docType.acDocType);
        return new InvoiceNumbering(counter);
    }

    /**
     * Resets invoice numbers back to minimum free number in output invoice group
     */
    public static void resetUnbilledNumbers() throws CloudJsonException {
        Long min = null;
        // Each numbered unbilled invoice is cleared and committed one at a time, so a failure
        // partway leaves the earlier invoices already reset.
        for (Invoice invoice : Invoice.queryUnbilledInvoices()) {
            InvoiceNumbering number = invoice.getInvoiceNumber();
            if (number == null) {
                continue;
            }

            if (min == null || number.counter.number < min) {
                min = number.counter.number;
            }

            invoice.resetNumber();
            invoice.saveAndCommit();
        }
        if (min != null) {
            if (min - 1 < 0) {
                min = 0L;
            }

            // Never roll the counter back below the highest number already issued.
            long num = nextCounterValue(min - 1, DocumentType2.INVOICE);

            // ignoreConstraint is true so the counter may move backwards; example: lowest cleared
            // number 8 gives candidate 7, and if 10 was already issued the counter becomes 10,
            // otherwise 7, so the next invoice gets 8 again.
            NumberCounter.setCounterValue(FiscalConfig.getBusinessYear(), num,
                    "invoice_output_number", true);
        }
    }

    /**
     * Maps an invoice's type to its counter name; any other type, including null, yields an empty
     * name.
     */
    public static String counterNameFor(Invoice invoice) {
        final DocumentType2 invoiceType = invoice.invoice_type;
        final String counterName;
        if (invoiceType == DocumentType2.INVOICE) {
            counterName = "invoice_output_number";
        } else if (invoiceType == DocumentType2.INCOMING_INVOICE) {
            counterName = "invoice_input_number";
        } else if (invoiceType == DocumentType2.INCOMING_RETURN) {
            counterName = "invoice_return_number";
        } else {
            counterName = "";
        }
        return counterName;
    }

    /**
     * Clears the numbers of unbilled storno invoices and moves the counter back to the lowest
     * of them, or to the last issued invoice of the given type when there are none.
     */
    public static void resetStornoNumbers(DocumentType2 invoiceType)
            throws CloudJsonException {
        Long min = null;
        for (Invoice invoice : Invoice.queryUnbilledStornoInvoices()) {
            InvoiceNumbering number = invoice.getInvoiceNumber();
            if (number == null) {
                continue;
            }

            if (min == null || number.counter.number < min) {
                min = number.counter.number;
            }

            invoice.resetNumber();
            invoice.saveAndCommit();
        }
        if (min != null) {
            if (min - 1 < 0) {
                min = 0L;
            }

            // Never roll the counter back below the highest number already issued.
            long num = nextCounterValue(min - 1, invoiceType);

            // As in resetUnbilledNumbers, the output invoice counter is written with the
            // constraint check skipped.
            NumberCounter.setCounterValue(FiscalConfig.getBusinessYear(), num,
                    "invoice_output_number", true);
        } else {
            // With no unbilled storno invoices, the counter named for the last invoice of this
            // type is set to that invoice's own number, so the next number follows it.
            Invoice lastStIn = Invoice.getLastInvoice(invoiceType);
            String counterName = counterNameFor(lastStIn);
            NumberCounter.setCounterValue(FiscalConfig.getBusinessYear(), lastStIn.invoice_num,
                    counterName, true);
        }
    }

    /**
     * Sets the named counter; values below the current one are refused.
     */
    public static void setCounter(int year, String type, long value) throws CloudJsonException {
        // The attempt is logged before any check, so refused values still appear in the log.
        Log.log(4, "InvoiceNumber", "setting invoice counter " + type + ": " + value
                + " year: " + year);
        NumberCounter.setCounterValue(year, value, type, false);
    }

    /**
     * Returns the larger of the candidate and the highest invoice_num stored for this type, unit,
     * device and business year; without a configured unit or device, their ids, or a type, the
     * candidate comes back unchanged.
     */
    public static long nextCounterValue(long counterValue, DocumentType2 invoiceType) {
        final Long maxIssued;
        if (FiscalConfig.getCompanyUnit() != null && FiscalConfig.getPosDevice() != null
                && FiscalConfig.getCompanyUnit().id != null && FiscalConfig.getPosDevice().id != null
                && invoiceType != null) {
            String[] params = new String[]{invoiceType.code,
                    String.valueOf(FiscalConfig.getCompanyUnit().id),
                    String.valueOf(FiscalConfig.getPosDevice().id),
                    String.valueOf(FiscalConfig.getBusinessYear())};
            // Invoices are matched by the calendar year of invoice_uts, taken with strftime and
            // compared to the business year as a string.
            maxIssued = com.bumptech.glide.QueryHelpers.queryLong("SELECT MAX(invoice_num) FROM tRA_Move WHERE "
                    + "invoice_type = ? AND company_unit_id = ? AND device_id = ? AND "
                    + "invoice_num IS NOT NULL AND strftime('%Y', invoice_uts) = ?", params);
        } else {
            maxIssued = null;
        }
        // Example: candidate 7 with maxIssued 10 gives 10; candidate 12 gives 12; a null maximum
        // leaves the candidate as it is.
        long next = maxIssued != null && counterValue < maxIssued ? maxIssued : counterValue;

        if (next != counterValue) {
            Log.log(5, "InvoiceNumber", "Preventing counter rollback below issued max. "
                    + "candidate=" + counterValue + ", maxIssued=" + maxIssued);
        }

        return next;
    }
}
