package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.PantheonError;

/**
 * A business rule that the data breaks (a missing company, a number that cannot be generated),
 * with its message from a string resource.
 */
public class BusinessError extends PantheonError {

    private static final long serialVersionUID = 1L;

    public BusinessError(int id) {
        super(id);
    }

    public BusinessError(int id, Throwable cause) {
        super(id, cause);
    }
}
