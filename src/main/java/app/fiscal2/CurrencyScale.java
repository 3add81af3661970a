/*
 * Command builder created with the fixed value 29, whose span count maps kind 0 to 5, kind 1 to 3
 * and any other value to 2.
 */
package app.fiscal2;

import app.printer.CommandBuilder;

public final class CurrencyScale extends CommandBuilder {
    public final int kind;

    public CurrencyScale(int segmentWidth) {
        super(29);
        this.kind = segmentWidth;

    }

    @Override
    public int getSpanCount() {
        switch (this.kind) {
            case 0:
                return 5;
            case 1:
                return 3;
            default:
                return 2;
        }
    }
}
