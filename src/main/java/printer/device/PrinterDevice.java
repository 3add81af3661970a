/*
 * Mutable holder for a printer's name, address and a MoneyAmount connection value.
 */
package printer.device;

import app.fiscal2.MoneyAmount;

public final class PrinterDevice {

    public String name;
    public String address;
    public MoneyAmount connection;
}
