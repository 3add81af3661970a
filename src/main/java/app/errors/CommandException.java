package app.errors;

/**
 * A fiscal printer command that cannot be built from the given values.
 */
public class CommandException extends PrinterErrorException {
    public CommandException(String message) {
        super(message);
    }
}
