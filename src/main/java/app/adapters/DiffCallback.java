package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

/**
 * Adapts two raw lists and a comparator to BaseDiffCallback. Mode decides which comparator
 * interface the callback is cast to.
 */
public final class DiffCallback extends DiffUtil.Callback
{	
	public final ArrayList oldList;
	public final ArrayList newList;
	public final Object callback;
	/**
	 * 0 requires callback to be an ItemComparator; any other value requires a ContentComparator,
	 * or the casts below throw ClassCastException.
	 */
	public final int mode;

	/**
	 * @param old      the old list
	 * @param latest   the new list
	 * @param callback an {@link ItemComparator} for mode 0, otherwise a {@link ContentComparator}
	 * @param mode     selects the type of the callback
	 */
	public DiffCallback(final ArrayList old, final ArrayList latest, final Object callback, final int mode)
	{
		super();
		this.mode = mode;
		oldList = old;
		newList = latest;
		this.callback = callback;
	}

	@Override
	public final int getOldListSize()
	{
		// Both branches return the same size, so mode has no effect on list sizes.
		switch(mode)
		{
			case 0:return oldList.size();
			default:return oldList.size();
		}
	}

	/**
	 * @return The size of the new list
	 */
	@Override
	public final int getNewListSize()
	{
		switch(mode)
		{
			case 0:return newList.size();
			default:return newList.size();
		}
	}

	/**
	 * Compares the items at the given positions with the callback.
	 *
	 * @param oldItemPosition The position of the item in the old list
	 * @param newItemPosition The position of the item in the new list
	 *
	 * @return The result of the callback for the two items.
	 */
	@Override
	public final boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition)
	{
		// Positions index straight into the stored lists, so they must be within oldList and
		// newList.
		switch(mode)
		{
			case 0:return ((ItemComparator)callback)
								  .areItemsTheSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
			default:return ((ContentComparator)callback)
								   .areItemsTheSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
		}
	}

	/**
	 * Compares the items at the given positions with the callback.
	 *
	 * @param oldItemPosition The position of the item in the old list
	 * @param newItemPosition The position of the item in the new list
	 *
	 * @return The result of the callback for the two items.
	 */
	@Override
	public final boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition)
	{
		switch(mode)
		{
			case 0:return((ItemComparator)callback).areContentsTheSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
			default:return((ContentComparator)callback).areContentsTheSame(oldList.get(oldItemPosition), newList.get(newItemPosition));
		}
	}
}
