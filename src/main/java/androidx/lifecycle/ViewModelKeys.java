package androidx.lifecycle;

/**
 * Keys of the view model creation extras; VIEW_MODEL_KEY carries the key the model is stored under.
 */
public final class ViewModelKeys {
    public static final String VIEW_MODEL_KEY = "androidx.lifecycle.ViewModelProvider.DefaultKey";
}
