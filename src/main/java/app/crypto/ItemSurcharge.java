package app.crypto;

/**
 * One error of a fiscal response: its code (name) and message (value).
 */
public final class ItemSurcharge {
    public String name;
    public String value;
}
