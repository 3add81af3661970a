package viewmodel;

/** One view model class that a factory knows how to make. */
public final class InitializerEntry {
    public Class modelClass;
}
