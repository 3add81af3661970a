package app.holder;

/**
 * The outcome of fiscalizing a batch of cash deposits or invoice days (FiscalUtils): how many
 * went through, how many were skipped for a permanent error, and the first other error.
 */
public final class BatchResult {
    public int registeredDeposits;
    public int fiscalizedInvoices;
    public int skippedDeposits;
    public Throwable firstError;
}
