/*
 * Taxpayer identity as a tax id and a name.
 */
package app.device2;

public final class TaxpayerInfo {
    public String taxId;
    public String name;
}
