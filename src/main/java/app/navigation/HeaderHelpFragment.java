/*
 * Adds a help icon to the fragment's header view once a help URL has been set. A weighted spacer
 * is placed before the icon so it sits after the header's other content. The icon is built in
 * onStart, because the fragment's view must already exist, and its clicks go to a ClickDispatcher.
 * A separate helper pads a view's bottom by the system navigation bar height on Android 15 and
 * later.
 */
package app.navigation;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.printer.CommandBuilder;
import app.config.FiscalConfig;
import app.dialog.ClickDispatcher;

import si.a1.blagajna.R;

/**
 * Fragment that adds a white help icon to its header view when a help URL is set.
 */
public class HeaderHelpFragment extends Fragment implements HelpUrlReceiver {
	public final CommandBuilder analytics;
	public String helpUrl;
	public TextView helpIcon;
	public Space spacer;

	public HeaderHelpFragment() {
		super();
		analytics = FiscalConfig.createFiscalConnection();
	}

	@Override
	public final void setHelpUrl(String helpUrl) {
		// Unlike the activity version, this accepts null and clears the URL, so a later onStart
		// adds no icon.
		this.helpUrl = helpUrl;
	}

	@Override
	public void onStart() {
		super.onStart();
		ViewGroup header = null;
		if (getView() != null)
			header = (ViewGroup) getView().findViewById(R.id.header);
		// The helpIcon null check stops repeated onStart calls from adding a second spacer and
		// icon.
		if (header != null && helpUrl != null && helpIcon == null) {
			helpIcon = new TextView(getActivity());
			Drawable dr = getActivity().getDrawable(R.drawable.ic_help_white);
			helpIcon.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
			spacer = new Space(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
			// Zero size with a large weight makes the spacer take the free width in a horizontal
			// LinearLayout header.
			params.weight = 100;
			spacer.setLayoutParams(params);
			header.addView(spacer);
			header.addView(helpIcon);
			helpIcon.setOnClickListener(new ClickDispatcher(this, 18));
		}
	}

	/**
	 * Applies bottom padding equal to navigation bar height on Android 15+.
	 *
	 * @param view the view to apply padding to
	 */
	public final void applyNavigationBarPadding(View view)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && view != null)
		{
			int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			int navBarHeight = 0;
			if (resourceId > 0)
			{
				navBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
			
			// For a ScrollView, its first child is padded instead, so the last content can scroll
			// clear of the navigation bar. If the system dimension is missing, the bottom padding
			// becomes 0.
			if (view instanceof ScrollView) {
				ScrollView scrollView = (ScrollView) view;
				View child = scrollView.getChildAt(0);
				if (child != null)
				{
					child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), 
									child.getPaddingRight(), navBarHeight);
				}
			} else {
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
								view.getPaddingRight(), navBarHeight);
			}
		}
	}
}
