package app.navigation;

/**
 * Component that receives a help URL.
 */
public interface HelpUrlReceiver {
	/** Sets the help URL. */
	void setHelpUrl(String helpUrl);
}
