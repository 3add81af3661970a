/*
 * Fiscal reply holding the jir string; the frame type given goes straight to the inherited
 * constructor.
 */
package app.device2;

import app.crypto.FiscalMessage;

public final class InvoiceResponse extends FiscalMessage {
    public String jir;

    @Override
    public final String toString() {
        return "Invoice Response(jir=" + jir + ", " + super.toString() + ")";
    }

    public InvoiceResponse(int i) {
        super(i);
    }
}
