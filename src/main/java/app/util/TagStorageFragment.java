package app.util;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.a_2;
import androidx.fragment.app.u0_2;

/**
 * Holds tags in a fragment so they are kept with its retained instance.
 */
public class TagStorageFragment extends Fragment {

    public SparseArray tags;

    public static TagStorageFragment getOrCreate(u0_2 manager) {
        // The same "tag_storage" string is used when the fragment is added below. Keep both the
        // same, or a new instance is made on every call.
        TagStorageFragment fragment = (TagStorageFragment) manager.B("tag_storage");
        if (fragment == null) {
            fragment = new TagStorageFragment();
            a_2 transaction = new a_2(manager);
            // added without a container view
            transaction.c(0, fragment, "tag_storage", 1);
            transaction.f(false);
        }

        return fragment;
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // Retaining the instance keeps tags across configuration changes.
        this.setRetainInstance(true);
    }
}
