package app.print;

/**
 * One test print from the printer settings: run by TaskRunner on its executor, which posts the
 * result to the handler, where TaskRunnable shows it in the status view and runs the saver.
 */
public final class BusinessPremises {
    public Object executor;
    public Object handler;
    public Object contextRef;
    public Object viewRef;
    public Object builder;
    public Object factory;
    public Object saver;
}
