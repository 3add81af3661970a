package com.dorvovan.common;

import java.util.List;

public class TlvUtils {
    public static void getTLVData(String arg0, byte[] arg1) {
    }
    public static List<String> decodingTLV(String arg0, String arg1) {
        return null;
    }
    public static void getTLVData(AutoIncreaseBuffer arg0, String arg1, byte[] arg2) {
    }
}
