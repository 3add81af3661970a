/*
 * Provides the application's base checked exception, whose message is either given directly or
 * looked up from an Android string resource and optionally formatted with arguments. The resource
 * id is kept for later inspection.
 */
package eu.ralsaren.pantheonra;

import eu.ralsaren.pantheonra.enums.versionType;

/**
 * Base Pantheon RA Exception with localized messages.
 *
 */
public class PantheonError extends Exception {

    private static final long serialVersionUID = -3562188718695010238L;

    /**
     * Stays 0 for the constructors that take a plain message string.
     */
    protected int id = 0;

    public PantheonError(String message) {
        super(message);
    }

    public PantheonError(int id) {
        // The resource lookup happens at construction, so it needs the application context to be
        // available.
        super(PantheonRAApplication.getContext().getResources().getString(id));
        this.id = id;
    }

    public PantheonError(int id, Object... fields) {
        // The fields fill the format placeholders of the resource string.
        super(PantheonRAApplication.getContext().getResources().getString(id, fields));

        this.id = id;
    }

    public PantheonError(String message, Throwable cause) {
        super(message, cause);
    }

    public PantheonError(int id, Throwable cause) {
        super(PantheonRAApplication.getContext().getResources().getString(id), cause);
        this.id = id;
    }

    public PantheonError(int id, Throwable cause, Object... fields) {
        super(PantheonRAApplication.getContext().getResources().getString(id, fields), cause);

        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // For this version type the default form of class name plus message is kept; otherwise the
        // fixed prefix replaces the class name, so message "X" gives "si.a1.blagajna: X" and no
        // message gives the prefix alone.
        if (versionType.type == versionType.VersionType.TELEKOM_SLOVENIA)
            return super.toString();

        String s = "si.a1.blagajna";
        String localizedMessage = getLocalizedMessage();
        return (localizedMessage != null) ? s + ": " + localizedMessage : s;
    }


}
