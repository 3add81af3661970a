/*
 * Turns the pending object member name into a value token so it can be read as a string.
 */
package json;

import app.holder.ErrorReporter;

import util.SoapPropertyHelper;

import java.util.Iterator;
import java.util.Map;

import jsonmodel.JsonString;

import jsontree.JsonWriter;

public final class JsonNameReader {
    public static JsonNameReader instance;

    public static void promoteNameToValue(final Party party) {
        if (party instanceof JsonWriter) {
            final JsonWriter obj = (JsonWriter)party;
            obj.writeToken(5);
            // The top of the stack is an iterator over map entries. The next entry's value is
            // pushed before its key, so the key sits on top and is read first as a JsonString.
            final Map.Entry<?, ?> nameValue = (Map.Entry<?, ?>) ((Iterator<?>) obj.getStack()).next();
            obj.pushValue(nameValue.getValue());
            obj.pushValue(new JsonString((String)nameValue.getKey()));
            return;
        }
        int token;
        // Token 0 means no token is buffered yet, so one is read first. Only tokens 12, 13 and 14
        // are rewritten, to 8, 9 and 10, and any other token is reported as an error.
        if ((token = party.token) == 0) {
            token = party.fillToken();
        }
        if (token == 13) {
            party.token = 9;
            return;
        }
        if (token == 12) {
            party.token = 8;
            return;
        }
        if (token == 14) {
            party.token = 10;
            return;
        }
        ErrorReporter.report(SoapPropertyHelper.typeName(party.peekPath()), party.describeLocation(), "Expected a name but was ");
    }
}
