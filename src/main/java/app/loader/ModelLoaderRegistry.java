/*
 * Keeps entries that each pair a model class, a data class and a factory, and builds loaders from
 * them on request. Lookups are synchronized and match entries whose model class, plus the data
 * class for getLoaderFor, is assignable from the requested type. The resolving set marks entries
 * whose factory is running, so a factory that calls back into the registry skips its own entry
 * instead of recursing. Several matches are merged into one Party loader, and a single match is
 * returned as is.
 */
package app.loader;

import app.holder.DelayedAction;

import app.print.PrinterSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class ModelLoaderRegistry {
    /**
     * One InvoiceSummary made with argument 10 and shared by every registry instance.
     */
    public static final InvoiceSummary DEFAULT_POOL;
    /**
     * Returned when nothing could be built but at least one entry was skipped because it was
     * already resolving.
     */
    public static final ObjectLoader EMPTY_LOADER;
    public final PrinterSession config;
    public final ArrayList entries = new ArrayList();
    public final InvoiceSummary pool;
    // Entries whose factories are building right now; guards against recursion.
    public final HashSet resolving = new HashSet();

    static {
        InvoiceSummary invoiceSummary = new InvoiceSummary(10);
        DEFAULT_POOL = invoiceSummary;
        EMPTY_LOADER = new ObjectLoader(2);
    }

    public ModelLoaderRegistry(PrinterSession printerSession) {
        this.config = printerSession;
        pool = DEFAULT_POOL;
    }

    /**
     * Builds one loader from each entry whose model class accepts cls, in entry order, and skips
     * entries already resolving; no match gives an empty list.
     */
    public final synchronized ArrayList getLoadersFor(Class cls) {
        try {
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = this.entries;
            int size = arrayList2.size();
            for (int i = 0; i < size; i++) {
                DelayedAction delayedAction = (DelayedAction) arrayList2.get(i);
                if (!this.resolving.contains(delayedAction)) {
                    if (delayedAction.modelClass.isAssignableFrom(cls)) {
                        // Mark the entry before building and unmark it afterwards, so a nested
                        // lookup made by the factory skips this entry.
                        this.resolving.add(delayedAction);
                        arrayList.add(delayedAction.factory.build(this));
                        this.resolving.remove(delayedAction);
                    }
                }
            }
            return arrayList;
        } catch (Throwable th) {
            // A failing factory would otherwise leave marks behind and make entries skipped for
            // good, so all marks are cleared, including those of outer calls, before rethrowing.
            this.resolving.clear();
            throw th;
        }
    }

    public final synchronized PasswordTransformationMethod2 getLoaderFor(Class cls, Class cls2) {
        try {
            ArrayList arrayList = new ArrayList();
            Iterator it = this.entries.iterator();
            // set when an entry was skipped because it is already being resolved
            boolean z = false;
            while (it.hasNext()) {
                DelayedAction delayedAction = (DelayedAction) it.next();
                if (!this.resolving.contains(delayedAction)) {
                    if (delayedAction.modelClass.isAssignableFrom(cls) && delayedAction.dataClass.isAssignableFrom(cls2)) {
                        this.resolving.add(delayedAction);
                        arrayList.add(delayedAction.factory.build(this));
                        this.resolving.remove(delayedAction);
                    }
                } else {
                    z = true;
                }
            }
            // Example: two matching entries give a Party wrapping both loaders; exactly one gives
            // that loader itself.
            if (arrayList.size() > 1) {
                InvoiceSummary invoiceSummary = this.pool;
                PrinterSession printerSession = this.config;
                invoiceSummary.getClass();
                return new Party(2, arrayList, printerSession);
            } else if (arrayList.size() == 1) {
                return (PasswordTransformationMethod2) arrayList.get(0);
            } else {
                // With nothing built, a skipped entry means an outer lookup is mid-build, so the
                // empty loader lets it continue; otherwise the lookup fails.
                if (z) {
                    return EMPTY_LOADER;
                }
                throw new com.bumptech.glide.i_2("Failed to find any ModelLoaders for model: " + cls + " and data: " + cls2);
            }
        } catch (Throwable th) {
            this.resolving.clear();
            throw th;
        }
    }

    /**
     * Lists the distinct data classes of entries whose model class accepts cls, in first-seen
     * order; no factory runs, so resolving is left alone.
     */
    public final synchronized ArrayList getDataClassesFor(Class cls) {
        ArrayList arrayList = new ArrayList();
        Iterator it = this.entries.iterator();
        while (it.hasNext()) {
            DelayedAction delayedAction = (DelayedAction) it.next();
            if (!arrayList.contains(delayedAction.dataClass) && delayedAction.modelClass.isAssignableFrom(cls)) {
                arrayList.add(delayedAction.dataClass);
            }
        }
        return arrayList;
    }
}
