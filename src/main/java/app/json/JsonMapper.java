package app.json;

import com.google.gson.Gson;

/**
 * Turns the cloud's plain data classes into JSON text and back, field by field.
 */
public final class JsonMapper {
    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public Object fromJson(Class<?> type, String json) {
        return gson.fromJson(json, type);
    }
}
