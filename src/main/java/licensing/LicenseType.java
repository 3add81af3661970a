/*
 * Three license types, each with a key and a display label.
 */
package licensing;

import java.util.HashMap;

import app.enums.CodedEnum;

public enum LicenseType implements CodedEnum {
    RA("PARA", "RA"),
    RC("PARC", "RC"),
    DEMO("DEMO", "Demo");

    /**
     * Built in the static block after the constants exist; it maps each key, such as "PARC", to
     * its constant.
     */
    public static final HashMap byKey = new HashMap();

    static {
        for (final var value: values()) {
            byKey.put(value.key, value);
        }
    }

    public final String key;
    public final String label;

    LicenseType(String key, String label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public final String getKey() {
        return this.key;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
