/*
 * Adds nothing to BaseHelpActivity; subclasses get its help menu and up navigation unchanged.
 */
package app.navigation;

public abstract class DefaultHelpActivity extends BaseHelpActivity {
	
}
