/*
 * Pairs one invoice with a header as a request; the no-argument constructor leaves both null.
 */
package eu.ralsaren.obvimex.si.entity;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class InvoiceRequest extends ObvimexRequest {
    public Invoice Invoice;

    @SuppressWarnings("JavaDefaultMethodsNotOverriddenByDelegation")
    public InvoiceRequest() {
    }

    public InvoiceRequest(Invoice invoice, Header header) {
        this.Invoice = invoice;
        this.Header = header;
    }
}
