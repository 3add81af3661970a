package navigation;

import si.a1.blagajna.R;

/**
 * The entries of the processes screen in list order. DispatchingListener opens each by its
 * ordinal, so the order is fixed. enabled is the entry's default visibility, which
 * ProcessesActivity narrows by country and printer.
 */
public enum ProcessSection {
    INVOICES(R.string.process_invoices, true),
    VKR_INVOICES(R.string.process_vkr_invoices, true),
    INCOMING_INVOICES(R.string.process_incoming_invoices, true),
    NEW_INCOMING_INVOICE(R.string.process_new_incoming_invoice, true),
    INCOMING_RETURNS(R.string.process_incoming_returns, true),
    NEW_INCOMING_RETURN(R.string.process_new_incoming_return, true),
    WAREHOUSE(R.string.process_warehouse, true),
    JOURNAL_CLOSE(R.string.process_journal_close, true),
    JOURNAL(R.string.process_journal, true),
    CURRENT_STATE_REPORT(R.string.process_current_state_report, true),
    PERIODICAL_REPORT(R.string.process_periodical_report, true),
    DAILY_REPORT(R.string.process_daily_report, true),
    CURRENT_STATE_REPORT_RECALC(R.string.process_current_state_report_recalc, false),
    PERIODICAL_REPORT_RECALC(R.string.process_periodical_report_recalc, false),
    DAILY_REPORT_RECALC(R.string.process_daily_report_recalc, true),
    ORDERS(R.string.process_orders, true),
    INTERNAL(R.string.process_internal, true),
    INVENTORY(R.string.process_inventory, true),
    DOCUMENT_SCAN(R.string.process_document_scan, true),
    CASH_RECEIPTS(R.string.process_cash_receipts, true),
    IKOF_CHECK(R.string.process_ikof_check, true),
    CASH_DEPOSIT(R.string.process_cash_deposit, true);

    public final int labelRes;
    public final boolean enabled;

    ProcessSection(int labelRes, boolean enabled) {
        this.labelRes = labelRes;
        this.enabled = enabled;
    }
}
