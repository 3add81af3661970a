package fiscal.rs;

/**
 * One product record of the fiscal printer's PLU table: b tax group (1 to 8 for A to H), c PLU,
 * d department group, e unit price, f quantity, g item name.
 */
public final class FiscalItem {
    public int b;
    public int c;
    public int d;
    public Object e;
    public Object f;
    public Object g;
}
