/*
 * Holds one untyped list whose entries each method reads as a different type. registerClasses
 * fills it with page classes. addStringEntry and addEntry append strings or SelectableItem
 * objects. findHandler casts every entry to EncoderEntry, and findSubtypes casts every entry to
 * ClassMapping. A list therefore only works with the lookup that matches what was put in it,
 * because any other entry type fails the cast. The static instance must be assigned before
 * registerClasses is called.
 */
package registry;

import java.util.ArrayList;


import app.codec.ResourceEncoder;
import app.fiscal.PrinterWizardFragment;
import app.fiscal3.UsersFragment;
import app.fenlefen.FenleFenFragment;
import app.eltavan.FenleFenUserFragment;
import app.syronex.FenleFenFinishedFragment;
import app.syronex.FenleFenWelcomeFragment;
import app.mapping.ClassMapping;
import app.print.PrinterSession;
import app.state.EncoderEntry;
import app.sync.SelectableItem;
import fenlefen.CertificateStepFragment;

public final class ClassRegistry {

    public static ClassRegistry instance;

    /**
     * Rebuilds the page list in a fixed order. Two pages are added only when the loaded user is an
     * admin, so a non-admin gets five pages and an admin seven.
     */
    public static void registerClasses() {
        instance.pageClasses.clear();
        instance.pageClasses.add(FenleFenWelcomeFragment.class);
        if (PrinterSession.getOrLoadUser().isAdmin()) instance.pageClasses.add(FenleFenUserFragment.class);
        instance.pageClasses.add(CertificateStepFragment.class);
        instance.pageClasses.add(FenleFenFragment.class);
        instance.pageClasses.add(PrinterWizardFragment.class);
        if (PrinterSession.getOrLoadUser().isAdmin()) instance.pageClasses.add(UsersFragment.class);
        instance.pageClasses.add(FenleFenFinishedFragment.class);
    }

    /**
     * Appends a plain String, which findHandler or findSubtypes would fail to cast if they met it.
     */
    public void addStringEntry(String entry) {
        synchronized (this.pageClasses) {
            pageClasses.add(entry);
        }
    }

    /**
     * Wraps the label, tag and class in a SelectableItem before appending it.
     */
    public void addEntry(String tag, String displayName, Class<? extends Object> value) {
        SelectableItem entry = new SelectableItem();
        entry.label = displayName;
        entry.itemType = value;
        entry.tag = tag;
        this.pageClasses.add(entry);
    }


    /**
     * kind is not stored, so it has no effect after construction.
     */
    public ClassRegistry(int kind) {
        // every kind starts with an empty list
        switch (kind) {
            case 2:
                pageClasses = new ArrayList<>();
                return;
            case 3:
                pageClasses = new ArrayList<>();
                return;
            case 4:
                pageClasses = new ArrayList<>();
                return;
            case 5:
                pageClasses = new ArrayList<>();
                return;
            case 6:
                pageClasses = new ArrayList<>();
                return;
            default:
                pageClasses = new ArrayList<>();
                return;
        }
    }

    /**
     * Returns the encoder of the first entry whose data class is the given class or one of its
     * supertypes. List order therefore decides between overlapping entries, and null means no
     * entry matched.
     */
    public synchronized ResourceEncoder findHandler(final Class<? extends Object> clazz) {
        final int N = this.pageClasses.size();
        for (int i = 0; i < N; i++) {
            final EncoderEntry entry = (EncoderEntry) this.pageClasses.get(i);
            if (entry.dataClass.isAssignableFrom(clazz)) {
                return entry.encoder;
            }
        }
        return null;
    }

    /**
     * If type already is parent or a subtype of it, the result is just parent. Otherwise it
     * collects, in list order and without duplicates, the target of each mapping whose source
     * covers type and whose target falls under parent. For example, two mappings A to P1 give a
     * single P1 for type A.
     */
    public synchronized ArrayList findSubtypes(final Class type, final Class parent) {
        final ArrayList<Class> listToReturn = new ArrayList<Class>();
        if (parent.isAssignableFrom(type)) {
            listToReturn.add(parent);
            return listToReturn;
        }

        for (final Object item : this.pageClasses) {
            final ClassMapping entry = (ClassMapping) item;
            if (entry.source.isAssignableFrom(type) && parent.isAssignableFrom(entry.target) && !listToReturn.contains(entry.target))
                listToReturn.add(entry.target);
        }
        return listToReturn;
    }

    // leaves the entry list unset
    public ClassRegistry() {
    }

    public ArrayList pageClasses;
}
