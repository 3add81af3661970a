package registry;

/**
 * Callbacks the wizard navigator invokes on its steps.
 */
public interface WizardStep
{
	/** Hook fired when the step becomes the visible stage after moving forward. */
	void onEntered();
	/** Hook fired when the user navigates back to this step. */
	void onReturned();
	/** Hook fired when the user tries to move forward but is not allowed to. */
	void onProceedBlocked();
	/** Hook fired when the user tries to go back but is not allowed to. */
	void onBackBlocked();
	/** True if the user may move on to the next step. */
	boolean canProceed();
	/** True if the user may return to the previous step. */
	boolean canGoBack();
}
