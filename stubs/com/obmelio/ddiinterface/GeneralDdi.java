package com.obmelio.ddiinterface;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs: its key store holds no
 * DUKPT key and takes none, so each key call answers the driver's error {@link Ddi#NO_KEY}.
 */
public class GeneralDdi {
    public static void ddi_dukpt_open(int arg0) {
    }
    public static int ddi_dukpt_get_ksn(int arg0, int arg1, byte arg2, byte arg3, int[] arg4, byte[] arg5) {
        return Ddi.NO_KEY;
    }
    public static void ddi_dukpt_close(int arg0) {
    }
    public static void ddi_dukpt_add_ksn(int arg0, int arg1, byte arg2, byte arg3, int arg4) {
    }
    public static int ddi_dukpt_calculate_data(int arg0, int arg1, byte arg2, byte arg3, byte arg4, byte arg5, byte[] arg6, int arg7, byte[] arg8, int[] arg9, byte[] arg10) {
        return Ddi.NO_KEY;
    }
    public static int ddi_dukpt_calculate_mac(int arg0, int arg1, byte arg2, byte arg3, byte arg4, byte arg5, int arg6, byte[] arg7, byte[] arg8) {
        return Ddi.NO_KEY;
    }
    public static int ddi_dukpt_calculate_pinblock(int arg0, int arg1, byte arg2, byte arg3, byte arg4, int arg5, byte[] arg6, int[] arg7, byte[] arg8) {
        return Ddi.NO_KEY;
    }
    public static int ddi_dukpt_inject_key(int arg0, int arg1, byte arg2, byte arg3, byte arg4, byte arg5, byte arg6, byte arg7, byte[] arg8, byte[] arg9) {
        return Ddi.NO_KEY;
    }
    public static int ddi_pinpad_getpinblock(int arg0, int arg1, int arg2, int arg3, int arg4, byte[] arg5, int[] arg6, byte[] arg7) {
        return Ddi.NO_KEY;
    }
}
