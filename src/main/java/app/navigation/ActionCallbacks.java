/*
 * Pair of callbacks, one for confirming an action and one for dismissing it.
 */
package app.navigation;

public interface ActionCallbacks {
	void onConfirm();
	void onDismiss();
}
