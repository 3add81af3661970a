package app.validation;

import app.transaction.DataElement;

/**
 * Checks a data element's value before it is stored: its length must lie within minLength and
 * maxLength, and each character must be allowed.
 */
public abstract class Validator {
    public int minLength;
    public int maxLength;

    public void validate(DataElement element, String value) {
        if (value.length() < minLength || value.length() > maxLength) {
            throw new IllegalArgumentException("Invalid length " + value.length() + " for " + element);
        }
        for (int i = 0; i < value.length(); i++) {
            if (!allows(value.charAt(i))) {
                throw new IllegalArgumentException("Invalid character '" + value.charAt(i) + "' for " + element);
            }
        }
    }

    protected boolean allows(char c) {
        return true;
    }
}
