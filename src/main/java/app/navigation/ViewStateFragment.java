/*
 * Keeps the text of views registered by key across instance-state saves. onCreate seeds a bundle
 * from the saved state. registerView either restores a saved value or records the view's current
 * text. onSaveInstanceState rereads every registered view.
 */
package app.navigation;

import app.holder.TypedHolder2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that saves the text of registered views in its instance state.
 */
public class ViewStateFragment extends Fragment {
	public TypedHolder2 viewState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// secondary holds the key-to-view map, and primary holds the key-to-text bundle.
		viewState = new TypedHolder2(19, false);
		viewState.secondary = new HashMap();
		if (savedInstanceState != null) {
			viewState.primary = new Bundle(savedInstanceState);
		} else {
			viewState.primary = new Bundle();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The bundle is rebuilt from the live views, so earlier saved text is replaced by each
		// view's current text.
		viewState.primary = new Bundle();
		Set<Map.Entry<String, View>> set = ((HashMap<String, View>) viewState.secondary).entrySet();
		for (Map.Entry<String, View> entry : set) {
			((Bundle) viewState.primary).putString(entry.getKey(), TypedHolder2.readViewText(entry.getValue()));
		}
		state.putAll((Bundle) viewState.primary);
	}

	/**
	 * Registers a View by key so its state can be restored.
	 */
	public final void registerView(View view, String key) {
		((HashMap) viewState.secondary).put(key, view);
		// A value under this key in the saved bundle takes precedence over the view's initial
		// text.
		if (((Bundle) viewState.primary).containsKey(key)) {
			viewState.restoreViewState(view, key);
			return;
		}
		((Bundle) viewState.primary).putString(key, TypedHolder2.readViewText(view));
	}
}
