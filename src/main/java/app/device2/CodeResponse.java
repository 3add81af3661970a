/*
 * Fiscal reply carrying a returned code, built with frame type 1 and a fixed kind2 that picks its
 * text label.
 */
package app.device2;

import app.crypto.FiscalMessage;
import app.text.StringUtils;

public final class CodeResponse extends FiscalMessage {
    public String code;
    public final int kind2;

    public CodeResponse(int i) {
        super(1);
        this.kind2 = i;
    }

    @Override
    public final String toString() {
        // Any nonzero kind2 gives the ENU label and zero gives CashDeposit; the inherited
        // description sits between the code and the closing bracket.
        return StringUtils.concat(this.kind2 != 0 ? new StringBuilder("ENU odgovor(enuCode=").append(this.code).append(", ") : new StringBuilder("CashDeposit odgovor(FCDC code=").append(this.code).append(", "), super.toString(), ")");
    }
}
