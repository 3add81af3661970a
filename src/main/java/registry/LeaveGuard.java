package registry;

/**
 * Optional hook for a wizard step that can veto moving forward from it.
 */
public interface LeaveGuard
{
	/** True if the wizard may move forward past this step. */
	boolean canLeave();
}
