package app.navigation;

/**
 * Listener that receives an action id and an item.
 */
public interface ItemActionListener {
	/**
	 * Delivers an action id together with the item it applies to.
	 */
	void onItemAction(int actionId, Object itemClass);
}
