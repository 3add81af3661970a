/*
 * Identity and content comparisons that DiffCallback applies to both lists in mode 0.
 */
package app.adapters;

public interface ItemComparator
{
    boolean areItemsTheSame(Object item1, Object item2);

    boolean areContentsTheSame(Object item1, Object item2);
}
