package com.dorvovan.common;

public class FileUtils {
    public static boolean isFileExists(String arg0) {
        return false;
    }
    public static void moveDir(String arg0, String arg1) {
    }
}
