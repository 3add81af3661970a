package app.mapping;

/** A registry entry mapping a source class to the target class it can be turned into. */
public final class ClassMapping {
    public Class<?> source;
    public Class<?> target;
}
