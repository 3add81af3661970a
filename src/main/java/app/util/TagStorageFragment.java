/*
 * Keeps arbitrary objects under int keys in a fragment with no view, retained across activity
 * recreation. Callers obtain it by its "tag_storage" tag through getOrCreate.
 */
package app.util;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TagStorageFragment extends Fragment {

    public SparseArray tags;

    /**
     * Returns the existing fragment, or adds a new one under the fixed tag and commits that
     * transaction.
     */
    public static TagStorageFragment getOrCreate(FragmentManager manager) {
        TagStorageFragment fragment = (TagStorageFragment) manager.findFragmentByTag("tag_storage");
        if (fragment == null) {
            fragment = new TagStorageFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            // added without a container view
            transaction.add(fragment, "tag_storage");
            transaction.commit();
        }

        return fragment;
    }

    /** The value kept under key, or null when there is none. */
    public <T> T getTags(int key) {
        // Unchecked cast: the caller chooses T, so a wrong type fails only where the value is
        // used.
        return tags == null ? null : (T) tags.get(key);
    }

    public void setTags(int key, Object value) {
        // The map is created lazily on the first put, and putting an existing key replaces its
        // value.
        if (tags == null) {
            tags = new SparseArray();
        }
        tags.put(key, value);
    }

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // Retaining the instance keeps the tags when the activity is recreated.
        this.setRetainInstance(true);
    }
}
