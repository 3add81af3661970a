package com.dorvovan.oaf.apiv3;

public class Utils {
    public static String getProperty(String arg0) {
        return null;
    }
    public static int getPropertyInt(String arg0) {
        return 0;
    }
    public static boolean getPropertyBoolean(String arg0) {
        return false;
    }
}
