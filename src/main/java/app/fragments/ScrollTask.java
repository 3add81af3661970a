/*
 * Scrolls the fragment's RecyclerView to a stored position when run, so it can be posted to the
 * view and run later on the UI thread. Both mode values do the same scroll, and recyclerView must
 * be set by the time it runs.
 */
package app.fragments;

public final class ScrollTask implements Runnable
{
	public final int position;
	public final FenraTorArticlesFragment fragment;
    public final int mode;

    public ScrollTask(final FenraTorArticlesFragment fragment, final int position, final int mode)
    {
        super();
        this.mode = mode;
        this.fragment = fragment;
        this.position = position;
    }

    @Override
	public final void run()
	{
        switch(mode)
        {
            case 0:
            {
                final int position = this.position;
                fragment.recyclerView.scrollToPosition(position);
                return;
            }
            default:
            {
                final int position = this.position;
                fragment.recyclerView.scrollToPosition(position);
                return;
            }
        }
    }
}
