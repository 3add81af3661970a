package com.dorvovan.libcards;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libcards): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class CardsJni {
    private static final CardsJni INSTANCE = new CardsJni();

    public static CardsJni getInstance() {
        return INSTANCE;
    }
    public int RFCmdIoctl(int arg0, int[] arg1, byte[] arg2, int arg3, byte[] arg4, int[] arg5) {
        return 0;
    }
}
