package app.json;

import eu.ralsaren.pantheonra.CloudException;

/** A text could not be read as JSON of the asked type. */
public class JsonException extends CloudException {

    public JsonException(Throwable cause) {
        super(cause);
    }
}
