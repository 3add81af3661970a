/*
 * Shows users in an ArrayAdapter list, putting each item's toString into the text1 view of a
 * caller-supplied layout.
 */
package app.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.entity.User;

import java.util.List;

import si.a1.blagajna.R;

/**
 * Adapter for a User list; shows each user's toString().
 */
public final class UserAdapter extends ArrayAdapter {
	/**
	 * The constructor does not set layoutResId or inflater, so both must be assigned before the
	 * first getView call.
	 */
	public int layoutResId;
	public LayoutInflater inflater;

	public UserAdapter(Context context, int resource, List objects) {
		super(context, resource, objects);
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		ViewTagHolder holder;
		// A new row is inflated once and its TextView cached in a ViewTagHolder tag; recycled rows
		// reuse that tag.
		if (view == null) {
			view = inflater.inflate(layoutResId, parent, false);
			holder = new ViewTagHolder();
			holder.textView = (TextView) view.findViewById(R.id.text1);
			view.setTag(holder);
		} else {
			holder = (ViewTagHolder) view.getTag();
		}

		User user = (User) getItem(position);
		holder.textView.setText(user.toString());
		return view;
	}
}
