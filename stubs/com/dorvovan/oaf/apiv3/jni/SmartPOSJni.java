package com.dorvovan.oaf.apiv3.jni;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.oaf.apiv3.jni): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class SmartPOSJni {
    public static SmartPOSJni getInstance() {
    }
}
