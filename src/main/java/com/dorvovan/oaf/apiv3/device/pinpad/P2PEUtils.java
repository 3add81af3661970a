package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

public class P2PEUtils {
    public static int processP2PEGetCardData(P2PEConfiguration arg0) {
        return 0;
    }
    public static boolean isP2PEMode() {
        return false;
    }
}
