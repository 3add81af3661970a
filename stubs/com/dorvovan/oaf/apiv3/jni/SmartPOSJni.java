package com.dorvovan.oaf.apiv3.jni;

/**
 * Stand-in for the smart terminal's native SDK library (com.dorvovan.oaf.apiv3.jni), a device library
 * that is not rebuilt here: getting the instance is all the program does with it, and loads nothing.
 */
public class SmartPOSJni {
    private static final SmartPOSJni INSTANCE = new SmartPOSJni();

    public static SmartPOSJni getInstance() {
        return INSTANCE;
    }
}
