package com.bumptech.glide;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The program's context helpers: contexts and resources in the language the user chose.
 */
public final class c_2 {

    private c_2() {
    }

    /** context, with its resources in the current default locale (the user's language). */
    public static Context T(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        return context.createConfigurationContext(config);
    }

    /** Applies the current default locale to the application's resources. */
    @SuppressWarnings("deprecation")
    public static void O(Application app, Configuration config) {
        config.setLocale(Locale.getDefault());
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
    }

    /**
     * The statements of an SQL script in the assets: "--" comments dropped, split at each ';'.
     */
    public static ArrayList<String> B(Context context, String scriptName) {
        ArrayList<String> statements = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(scriptName), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int comment = line.indexOf("--");
                sql.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + scriptName, e);
        }
        for (String statement : sql.toString().split(";"))
            if (!statement.trim().isEmpty())
                statements.add(statement.trim());
        return statements;
    }
}
