/*
 * One entry for MultiChoiceDialogFragment: the id returned when chosen, the name shown, and the
 * initial check.
 */
package app.dialog;

public final class SelectableItem
{
	public final Long id;
	public final String name;
	public final boolean selected;

	public SelectableItem(Long id, String name, boolean selected)
	{
		this.id = id;
		this.name = name;
		this.selected = selected;
	}
}
