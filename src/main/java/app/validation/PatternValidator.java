/*
 * Adds a regular-expression check on single characters to Validator's length rule.
 */
package app.validation;

import java.util.regex.Pattern;

/** Allows the characters that match pattern. */
public class PatternValidator extends Validator {
    public final Pattern pattern;

    public PatternValidator(int minLength, int maxLength, String pattern) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    protected boolean allows(char c) {
        // Each character is matched alone, so "[0-9]" passes "7", while a two-character pattern
        // passes nothing.
        return pattern.matcher(String.valueOf(c)).matches();
    }
}
