/*
 * InvoiceNumbering with an added kind field; both branches of toString print the same hyphenated
 * form, so kind does not change the text.
 */
package fiscal;

import app.fiscal2.InvoiceNumbering;
import app.fiscal2.NumberCounter;

public final class TypedInvoiceNumbering extends InvoiceNumbering {
    public final int kind;

    public TypedInvoiceNumbering(long value, long millis, long text, String offset, int businessYear, int number, String character, int kind) {
        super(value, millis, text, offset, businessYear, number, character);
        this.kind = kind;
    }

    public TypedInvoiceNumbering(NumberCounter counter, int kind) {
        super(counter);
        this.kind = kind;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                // Year part, prefix and number joined by hyphens; for example, counter number 42
                // with prefix INV3 gives the year part followed by -INV3-42.
                return (counter.businessYear % 100) + "-" + counter.prefix + "-" + counter.number;
            default:
                return (counter.businessYear % 100) + "-" + counter.prefix + "-" + counter.number;
        }
    }
}
