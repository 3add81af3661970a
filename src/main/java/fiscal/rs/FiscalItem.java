package fiscal.rs;

/**
 * One product record of the fiscal printer's PLU table: its tax group (1 to 8 for A to H), PLU,
 * department group, unit price, quantity and item name.
 */
public final class FiscalItem {
    public int taxGroup;
    public int plu;
    public int departmentGroup;
    public Object unitPrice;
    public Object quantity;
    public Object itemName;
}
