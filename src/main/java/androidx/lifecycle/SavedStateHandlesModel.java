package androidx.lifecycle;

/** The view model that holds an owner's saved-state handles. */
public final class SavedStateHandlesModel extends BaseViewModel {
}
