package com.dorvovan.oaf.apiv3;

import com.dorvovan.common.ByteUtils;
import com.obmelio.ddiinterface.Ddi;

/** Reads the key serial number of the terminal's first DUKPT key. */
class KsnUtils {
    /** The KSN as hex, or "" when the key store gives none. */
    static String getKSN() {
        byte[] ksn = new byte[10];
        int[] ksnLen = new int[1];
        Ddi.ddi_dukpt_open();
        int ret = Ddi.ddi_dukpt_getksn(0, 0, ksnLen, ksn);
        Ddi.ddi_dukpt_close();
        return ret == 0 ? ByteUtils.byteArray2HexString(ksn) : "";
    }
}
