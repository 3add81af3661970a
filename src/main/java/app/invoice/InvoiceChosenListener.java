/*
 * Receives the id of an invoice picked from the unfinished invoice list.
 */
package app.invoice;

public interface InvoiceChosenListener {
    public void onInvoiceChosen(Long invoiceId);
}
