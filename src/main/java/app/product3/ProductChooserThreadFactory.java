/*
 * Creates daemon threads named "ProductChooserLoad" at priority 4, one below normal, so loads
 * never keep the process alive.
 */
package app.product3;

import java.util.concurrent.ThreadFactory;

public final class ProductChooserThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "ProductChooserLoad");
        thread.setDaemon(true);
        thread.setPriority(4);
        return thread;
    }
}
