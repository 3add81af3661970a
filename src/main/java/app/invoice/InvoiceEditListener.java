/*
 * Host-side contract that supplies the edited Invoice, accepts added items and hears of invoice
 * changes.
 */
package app.invoice;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;

public interface InvoiceEditListener
{
	Invoice getInvoice();

	void addItem(InvoiceItem invoiceItem);

	void onInvoiceChanged();
}
