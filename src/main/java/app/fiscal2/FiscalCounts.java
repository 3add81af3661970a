package app.fiscal2;

/**
 * The fiscal-log rows a Montenegro purge concerns (AppUtils.getPendingFiscalCounts): rows already
 * sent, rows still ready to send, and cash deposits not yet synced.
 */
public final class FiscalCounts {
    public final int sentCount;
    public final int readyCount;
    public final int cashCount;

    public FiscalCounts(int sentCount, int readyCount, int cashCount) {
        this.sentCount = sentCount;
        this.readyCount = readyCount;
        this.cashCount = cashCount;
    }
}
