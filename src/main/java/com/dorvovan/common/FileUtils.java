package com.dorvovan.common;

import java.io.File;

/** File helpers of the device SDK. */
public class FileUtils {
    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Moves a file or folder to a new path, replacing nothing that already stands there. */
    public static void moveDir(String from, String to) {
        File target = new File(to);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        if (!new File(from).renameTo(target)) {
            LogUtils.error("moveDir {} -> {} failed", from, to);
        }
    }
}
