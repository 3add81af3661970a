/*
 * Supplies shared behaviour for the app's activities. In onCreate the help URL is read from the
 * "helpURL" intent extra, and onCreateOptionsMenu turns it into a menu item that opens the URL
 * when selected. Up navigation chooses between a back press, the manifest parent, an explicit
 * parentActivity class, or finish. Titles are drawn in an auto-resizing custom view, with a logo
 * layout on tablets or in landscape. Every setContentView variant applies edge-to-edge insets
 * after setting content, and onResume is routed through a deferred task.
 */
package app.navigation;

import app.printer.CommandBuilder;
import app.config.FiscalConfig;
import app.holder.DeferredTask;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.util.view.AutoResizeTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import app.util.AppUtils;

import si.a1.blagajna.R;

/**
 * Base activity that reads a help URL from the intent and offers it as a help menu item.
 */
public abstract class BaseHelpActivity extends AppCompatActivity implements HelpUrlReceiver {

	/**
	 * Null means no help item is added to the menu; setHelpUrl never overwrites a value with null.
	 */
	public String helpUrl;
	/**
	 * Used for up navigation only when finishOnUp is false and the tablet-with-parent branch does
	 * not apply.
	 */
	public Class parentActivity = null;
	public final CommandBuilder analytics;
	/**
	 * When true, the up button acts like the back button instead of starting any parent activity.
	 */
	public Boolean finishOnUp;
	
	public BaseHelpActivity() {
		super();
		analytics = FiscalConfig.createFiscalConnection();
		finishOnUp = false;
	}

	/** Lets the deferred resume action run the inherited onResume. */
	public static void callSuperOnResume(BaseHelpActivity activity) {
		activity.superOnResume();
	}

	public final boolean isPhone() {
		return !getResources().getBoolean(R.bool.tablet);
	}

	/** The options menu shows only where the screen has an action bar. */
	public final boolean isMenuAvailable() {
		return getSupportActionBar() != null;
	}

	public final boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public final void applyTitleResource(int titleResId, ActionBar actionBar) {
		// Use AutoResizeTextView
		AutoResizeTextView t = new AutoResizeTextView(this);
		t.setText(getString(titleResId));
		t.setAllCaps(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(t);

		// In landscape or on tablets, the plain title view is replaced by the logo layout. The
		// title is then set in upper case on that layout's text view, which is looked up only
		// after setCustomView has inflated it.
		if (!isPortrait() || !isPhone()) {
			actionBar.setCustomView(R.layout.action_bar_w_logo);
			TextView title = (AutoResizeTextView) findViewById(R.id.title_action_bar);
			title.setText(getString(titleResId).toUpperCase());
		}

		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public final void attachBaseContext(Context base) {
		super.attachBaseContext(com.bumptech.glide.AppHelpers.T(base));
	}

	public final void applyTitle(String title, ActionBar actionBar, boolean allCaps) {
		AutoResizeTextView t = new AutoResizeTextView(this);
		t.setText(title);
		if (allCaps) {
			t.setAllCaps(true);			
		}

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(t);

		if (!isPortrait() || !isPhone()) {
			actionBar.setCustomView(R.layout.action_bar_w_logo);
			TextView	title1 = (AutoResizeTextView) findViewById(R.id.title_action_bar);
			if (allCaps) {
				title1.setText(title.toUpperCase());
			} else {
				title1.setText(title);
			}
		}

		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public final void setHelpUrl(String helpUrl) {
		if (helpUrl != null)
			this.helpUrl = helpUrl;
	}

	@Override
	public void onCreate(Bundle bundle) {
		PantheonRAApplication instance = PantheonRAApplication.instance;
		if (instance != null) {
			// The application locale is refreshed before super.onCreate so that resources loaded
			// during creation use it; this is skipped while the application instance is not yet
			// set.
			com.bumptech.glide.AppHelpers.updateApplicationLocale(instance, instance.getBaseContext().getResources().getConfiguration());
		}
		
		super.onCreate(bundle);
		com.bumptech.glide.AppHelpers.e(this);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		}

		// A missing extra gives null, which setHelpUrl ignores, so a URL that is already set is
		// kept.
		setHelpUrl(getIntent().getStringExtra("helpURL"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 22 is the id onOptionsItemSelected matches to open helpUrl. Because the item is added
		// before the size checks below, it counts toward menu.size().
		if (helpUrl != null)
			menu.add(0, 22, 9, R.string.menu_help).setIcon(R.drawable.ic_help_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		super.onCreateOptionsMenu(menu);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (actionBar.getTitle() != null) {
				String title = actionBar.getTitle().toString();
				// Switches to the resizing title when the title is likely to crowd the menu items.
				// Example: on a portrait phone, a 6-character title with 3 items meets length >= 5
				// and size > 2. On a tablet, an 8-character title with 4 items meets size >= 4 and
				// length > 4.
				if ((isPhone() && isPortrait() && ((title.length() >= 5 && menu.size() > 2) || (title.length() > 12 && menu.size() != 0)))
						|| (isPhone() && !isPortrait() && title.length() > 12 && menu.size() > 2) || (menu.size() >= 4 && title.length() > 4)) {
					applyTitle(title, actionBar, true);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 22: {
			CommandBuilder.openUrl(helpUrl, this);
			return true;
		}
		case android.R.id.home: {
			if (finishOnUp) {
				getOnBackPressedDispatcher().onBackPressed();
			}else if (!isPhone() && getParent() != null) {
				// for tablets
				Intent upIntent;
				upIntent = NavUtils.getParentActivityIntent(this);
				// Without a parent declared in the manifest, the tablet path cannot navigate up,
				// so it fails with an exception.
				if (upIntent == null)
					throw new IllegalArgumentException("Activity " + getClass().getSimpleName() + " does not have a parent activity name specified." + " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data>  "
							+ "element in your manifest?)");

				navigateUpTo(upIntent);
			} else if (parentActivity != null) {
				Intent upIntent;
				upIntent = new Intent(this, parentActivity);
				// CLEAR_TOP returns to an existing instance of the parent in the task instead of
				// stacking a new one on top of this activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
			} else {
				finish();
			}
			// keep the soft keyboard hidden after navigating up
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		// super.onResume is not called directly here. The inherited implementation is reached only
		// through callSuperOnResume and superOnResume, when the deferred task runs.
		AppUtils.runOnResumeSafely(this, new DeferredTask(this, 29));
	}

	@Override
	public final void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Insets can be applied only once the content exists, which is why each of the three
		// setContentView overloads repeats this call.
		AppUtils.applyEdgeToEdgeInsets(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		AppUtils.applyEdgeToEdgeInsets(this);
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		AppUtils.applyEdgeToEdgeInsets(this);
	}

	/**
	 * Private bridge that lets the static callSuperOnResume reach the AppCompatActivity
	 * implementation, bypassing this class's own onResume override.
	 */
	private void superOnResume() {
		super.onResume();
	}
	
}
