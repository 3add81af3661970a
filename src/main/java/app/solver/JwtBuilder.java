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
        // an amount is written as its number (its own fields, such as its scale settings, are no JSON)
        builder.registerTypeAdapter(app.fiscal2.MoneyAmount.class, (com.google.gson.JsonSerializer<java.math.BigDecimal>) (amount, type, context) -> new com.google.gson.JsonPrimitive(amount));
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
