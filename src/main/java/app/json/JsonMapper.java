package app.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Turns the cloud's plain data classes into JSON text and back, field by field.
 */
public final class JsonMapper {
    private final Gson gson;

    public JsonMapper() {
        this(new Gson());
    }

    public JsonMapper(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public Object fromJson(Class<?> type, String json) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /** Like fromJson, but text that is no JSON of type is a JsonException. */
    public <T> T parse(Class<T> type, String json) throws JsonException {
        try {
            return gson.fromJson(json, type);
        } catch (com.google.gson.JsonParseException e) {
            throw new JsonException(e);
        }
    }

    public JsonElement toJsonTree(Object value) {
        return gson.toJsonTree(value);
    }
}
