package app.loader;

public interface ModelLoaderFactory {
    /**
     * Called while the registry marks this entry as resolving, so nested lookups skip it.
     */
    PasswordTransformationMethod2 build(ModelLoaderRegistry modelLoaderRegistry);
}
