package app.solver;

import app.json.JsonMapper;

import com.google.gson.GsonBuilder;

/**
 * Settings for a JsonMapper: the date pattern its dates are written and read with, and whether
 * HTML characters are escaped.
 */
public final class JwtBuilder {
    public String datePattern;
    public String dateFormat;
    public boolean escapeHtml = true;

    public JsonMapper create() {
        GsonBuilder builder = new GsonBuilder();
        String pattern = datePattern != null ? datePattern : dateFormat;
        if (pattern != null) {
            builder.setDateFormat(pattern);
        }
        if (!escapeHtml) {
            builder.disableHtmlEscaping();
        }
        return new JsonMapper(builder.create());
    }

    public JsonMapper build() {
        return create();
    }
}
