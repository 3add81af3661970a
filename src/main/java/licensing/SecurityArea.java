/*
 * Each area of the app holds the string resource id of its own error message, for example TAX
 * holds R.string.sec_tax_err.
 */
package licensing;

import si.a1.blagajna.R;

public enum SecurityArea {
    JOURNAL_OPEN(R.string.sec_journal_open_err),
    JOURNAL_CLOSE(R.string.sec_journal_close_err),
    CASH_REGISTER(R.string.sec_cash_register_err),
    CANCEL_INVOICE(R.string.sec_cancel_invoice_err),
    PRINT_INVOICE_COPY(R.string.sec_print_invoice_copy_err),
    PAYMENT_TYPE(R.string.sec_payment_type_err),
    MEASURE(R.string.sec_measure_err),
    TAX(R.string.sec_tax_err),
    TAX_GROUP(R.string.sec_tax_group_err),
    USER(R.string.sec_user_err),
    PARTNER(R.string.sec_partner_err),
    PRODUCT(R.string.sec_product_err),
    PRODUCT_GROUP(R.string.sec_product_group_err),
    PRODUCT_CATEGORY(R.string.sec_product_category_err),
    INVOICE(R.string.sec_invoice_err),
    INCOMING_INVOICE(R.string.sec_incoming_invoice_err),
    ZONE(R.string.sec_zone_err),
    CONFIGURATION(R.string.sec_config_err),
    RESTORE_BACKUP(R.string.sec_backup_restore_err),
    ORDER(R.string.sec_order_error),
    ORDER_CREATE(R.string.sec_order_create_error);

    /**
     * This is an Android string resource id, not the text itself, so it must be resolved through a
     * Context, for example with getString.
     */
    public final int messageResId;

    SecurityArea(int messageResId) {
        this.messageResId = messageResId;
    }
}
