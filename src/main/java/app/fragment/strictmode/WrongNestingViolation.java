/*
 * Concrete FragmentViolation subtype that, like its siblings, stores only the fragment and the
 * message text.
 */
package app.fragment.strictmode;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

@SuppressWarnings("unused")
public final class WrongNestingViolation extends FragmentViolation {
    public WrongNestingViolation(@NonNull Fragment fragment, @NonNull String message) {
        super(fragment, message);
    }
}
