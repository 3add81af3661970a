/*
 * Pairs a new ModelLoaderRegistry, built from the printer session, with a new
 * com.bumptech.glide.f_2 made with argument 2.
 */
package app.loader;

import app.print.PrinterSession;

public final class RegistryHolder {
    public final com.bumptech.glide.f_2 cache;
    public final ModelLoaderRegistry registry;

    public RegistryHolder(PrinterSession printerSession) {
        ModelLoaderRegistry modelLoaderRegistry = new ModelLoaderRegistry(printerSession);
        this.cache = new com.bumptech.glide.f_2(2);
        this.registry = modelLoaderRegistry;
    }
}
