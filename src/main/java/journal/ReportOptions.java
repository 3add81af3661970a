package journal;

/**
 * Which sections the journal close report holds, as the user ticked them.
 */
public final class ReportOptions {
    public boolean paymentTypes;
    public boolean paymentMethods;
    public boolean users;
    public boolean partners;
    public boolean products;
    public boolean taxes;
    public boolean bills;
    public boolean cashReceipts;
    public boolean cashDeposits;
    public boolean invoiceTypes;
}
