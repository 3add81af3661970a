/*
 * Runtime exception that carries the offending fragment, whose class name logViolation puts in its
 * log message.
 */
package app.fragment.strictmode;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException {
    public final Fragment fragment;

    public FragmentException(@NonNull Fragment fragment, @NonNull String message) {
        super(message);
        this.fragment = fragment;
    }
}
