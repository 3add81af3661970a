package reflect;

/**
 * I represent visibility of a declaration
 */
public enum Visibility {
    /**
     * Declaration order fixes each constant's ordinal, starting with PUBLIC at 0.
     */
    PUBLIC,

    PROTECTED,

    INTERNAL,

    PRIVATE,
}
