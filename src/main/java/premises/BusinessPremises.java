package premises;

/** What a loading job is built from: its four executors, its two caches and its pool. */
public final class BusinessPremises {
    public Object executor;
    public Object ioExecutor;
    public Object diskExecutor;
    public Object networkExecutor;
    public Object memoryCache;
    public Object diskCache;
    public Object printer;
}
