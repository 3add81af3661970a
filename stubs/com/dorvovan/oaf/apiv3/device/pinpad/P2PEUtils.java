package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

/**
 * Stand-in for the smart terminal's point-to-point encryption module, a device that is not rebuilt
 * here: P2PE mode is off and no encrypted card data is given.
 */
public class P2PEUtils {
    public static String processP2PEGetCardData(P2PEConfiguration arg0) {
        return null;
    }
    public static boolean isP2PEMode() {
        return false;
    }
}
