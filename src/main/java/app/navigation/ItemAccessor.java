package app.navigation;

/**
 * Accessor for list items: id, sort key and label.
 */
public interface ItemAccessor {
	long getId(Object item);
	/**
	 * Integer key used to order items, separate from id.
	 */
	int getSortKey(Object item);
	String getLabel(Object item);
}
