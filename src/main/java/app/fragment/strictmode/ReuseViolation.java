/*
 * Concrete violation that reportFragmentReuse builds when a fragment is reused under a previous
 * ID.
 */
package app.fragment.strictmode;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

@SuppressWarnings("unused")
public final class ReuseViolation extends FragmentException {
    public ReuseViolation(@NonNull Fragment fragment, @NonNull String message) {
        super(fragment, message);
    }
}
