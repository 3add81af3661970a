package app.tasks;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * Drops the protective code (ZKI) generated for an invoice whose fiscalization then failed.
 */
public final class ItemClickListener implements Rollback {
    public final Invoice invoice;
    public final int mode;

    public ItemClickListener(Invoice invoice, int mode) {
        this.invoice = invoice;
        this.mode = mode;
    }

    @Override
    public void rollback() {
        invoice.zki_code = null;
        invoice.saveAndCommit();
    }
}
