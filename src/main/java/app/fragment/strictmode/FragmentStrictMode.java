/*
 * Reports fragment strict-mode violations: reportFragmentReuse builds a ReuseViolation, logs it
 * through logViolation and then resolves the policy for the fragment. The violation is never
 * thrown here.
 */
package app.fragment.strictmode;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class FragmentStrictMode {
    @NonNull
    public static final androidx.fragment.app.strictmode.FragmentStrictMode.Policy defaultPolicy = androidx.fragment.app.strictmode.FragmentStrictMode.Policy.LAX;

    // Walks up the parent chain; the default policy is always returned.
    @NonNull
    public static androidx.fragment.app.strictmode.FragmentStrictMode.Policy getPolicy(@Nullable Fragment fragment) {
        // Visits the fragment and each ancestor through getParentFragment until the root;
        // getParentFragmentManager is called only for fragments that are added.
        while (fragment != null) {
            if (fragment.isAdded()) {
                fragment.getParentFragmentManager();
            }
            fragment = fragment.getParentFragment();
        }

        return defaultPolicy;
    }

    public static void logViolation(FragmentException fragmentViolation) {

        // Logs only when FragmentManager logging is enabled at level 3 (Log.DEBUG). The violation
        // is passed as the throwable, so its stack trace appears in the log.
        if (FragmentManager.isLoggingEnabled(3)) {
            Log.d("FragmentManager", "StrictMode violation in ".concat(fragmentViolation.fragment.getClass().getName()), fragmentViolation);
        }

    }

    public static final void reportFragmentReuse(@NonNull Fragment fragment, String targetFragmentWho) {
        // For a fragment printing as F with previous ID abc, the message reads "Attempting to
        // reuse fragment F with previous ID abc".
        final ReuseViolation violation = new ReuseViolation(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + targetFragmentWho);
        logViolation(violation);
        getPolicy(fragment);
    }
}
