package registry;

/**
 * Optional hook for a wizard step: invoked on the current step just before the navigation moves
 * forward from it.
 */
public interface Preparable
{
	/** Prepares the step for moving on. */
	void prepare();
}
