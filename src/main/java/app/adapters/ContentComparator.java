/*
 * Two-object identity and content comparisons, used by DiffCallback outside mode 0.
 */
package app.adapters;

public interface ContentComparator
{
    boolean areItemsTheSame(Object item1, Object item2);

    boolean areContentsTheSame(Object item1, Object item2);
}
