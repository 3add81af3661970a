/*
 * Holds either a plain value or a label; isWithKey records which constructor built it, and so
 * which field is set.
 */
package app.background;

public final class ConfigValue {

    public final boolean isWithKey;

    public String value;
    public String label;

    public ConfigValue(String value) {
        super();
        isWithKey = false;
        this.value = value;
    }

    public ConfigValue(String label, int flag) {
        super();
        isWithKey = true;
        this.label = label;
    }

}
