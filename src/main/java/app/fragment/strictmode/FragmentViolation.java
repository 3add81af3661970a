/*
 * Abstract intermediate violation type that adds nothing, passing fragment and message straight to
 * FragmentException.
 */
package app.fragment.strictmode;

import androidx.fragment.app.Fragment;

@SuppressWarnings("unused")
public abstract class FragmentViolation extends FragmentException {
    public FragmentViolation(Fragment fragment, String message) {
        super(fragment, message);
    }
}
