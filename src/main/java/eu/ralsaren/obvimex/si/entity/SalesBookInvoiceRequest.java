/*
 * Request wrapper for one sales book invoice and its header.
 */
package eu.ralsaren.obvimex.si.entity;

/**
 * POJO for a sales book invoice request
 */
@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class SalesBookInvoiceRequest extends ObvimexRequest {
    public SalesBookInvoice SalesBookInvoice;

    @SuppressWarnings("JavaDefaultMethodsNotOverriddenByDelegation")
    public SalesBookInvoiceRequest() {
    }

    // Sets the inherited Header along with the invoice, so the request is complete once
    // constructed.
    public SalesBookInvoiceRequest(SalesBookInvoice salesbookInvoice, Header header) {
        this.SalesBookInvoice = salesbookInvoice;
        this.Header = header;
    }
}
