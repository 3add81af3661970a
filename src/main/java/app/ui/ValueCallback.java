package app.ui;

/**
 * Receives an int value from a child component.
 */
public interface ValueCallback {
	/**
	 * Receives the selected int; what the value denotes depends on the caller.
	 */
	void onSelected(int value);
}
