package app.util;

/**
 * Uppercase character mapper interface for {@link UppercaseWatcher}.
 * 
 */
public interface CharMapper {

	// Map uppercase char to the text to insert
	String mapChar(char uppercaseChar);
}
