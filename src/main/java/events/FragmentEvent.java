package events;

import androidx.fragment.app.Fragment;

/**
 * Asks the table screen to close the side pane that shows this fragment.
 */
public final class FragmentEvent {
    public final Fragment fragment;

    public FragmentEvent(Fragment fragment) {
        this.fragment = fragment;
    }
}
