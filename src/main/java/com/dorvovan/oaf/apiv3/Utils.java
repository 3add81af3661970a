package com.dorvovan.oaf.apiv3;

import java.lang.reflect.Method;

/** Reads the terminal's system properties (the model, the firmware version, the USB mode). */
public class Utils {
    /** The property's value, or "" when it is unset or cannot be read. */
    public static String getProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    public static int getPropertyInt(String key) {
        try {
            return Integer.parseInt(getProperty(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getPropertyBoolean(String key) {
        String value = getProperty(key).trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
