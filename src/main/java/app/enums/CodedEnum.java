package app.enums;

/**
 * An enum whose constants are stored and synced by a short code. Its constants name the code
 * either getCode or getKey; an enum overrides one of the two, which the other then returns.
 */
public interface CodedEnum<T> {

    default String getCode() {
        return getKey();
    }

    default String getKey() {
        return getCode();
    }
}
