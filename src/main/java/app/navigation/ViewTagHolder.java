package app.navigation;

import android.widget.TextView;

/**
 * Holder for an item with a text label.
 */
public final class ViewTagHolder {
	/**
	 * Kept as the row view's tag so the lookup runs once per inflated row.
	 */
	public TextView textView;
}
