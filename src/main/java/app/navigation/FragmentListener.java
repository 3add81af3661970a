package app.navigation;

import androidx.fragment.app.Fragment;

/**
 * Callback that receives a fragment.
 */
public interface FragmentListener {
	/**
	 * Receives the selected fragment from whoever dispatches the selection.
	 */
	void onFragmentSelected(Fragment fragment);
}
