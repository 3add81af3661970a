package app.validation;

import app.transaction.DataElement;
import app.transactionerror.TransactionException;

/**
 * Checks a data element's value before it is stored: its length must lie within minLength and
 * maxLength, and each character must be allowed.
 */
public abstract class Validator {
    public int minLength;
    public int maxLength;

    public void validate(DataElement element, String value) throws TransactionException {
        if (value.length() < minLength || value.length() > maxLength) {
            throw new TransactionException("Invalid length " + value.length() + " for " + element);
        }
        for (int i = 0; i < value.length(); i++) {
            if (!allows(value.charAt(i))) {
                throw new TransactionException("Invalid character '" + value.charAt(i) + "' for " + element);
            }
        }
    }

    protected boolean allows(char c) {
        return true;
    }
}
