package resources;

import app.print.PrinterSession;
import source.ResourceSource;

/** One resource job: its data source and the pool it is handed back to. */
public final class ResourceHolder {
    public final ResourceSource source;
    public final PrinterSession pool;

    public ResourceHolder(ResourceSource source, PrinterSession pool) {
        this.source = source;
        this.pool = pool;
    }
}
