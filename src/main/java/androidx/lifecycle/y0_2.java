package androidx.lifecycle;

/**
 * Keys of the view model creation extras; c carries the key the model is stored under.
 */
public final class y0_2 {
    public static final String c = "androidx.lifecycle.ViewModelProvider.DefaultKey";
}
