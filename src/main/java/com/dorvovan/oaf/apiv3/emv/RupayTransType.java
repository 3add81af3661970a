/*
 * Declares no constants, and its getTranType method returns 0.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum RupayTransType {
    ;

    public int getTranType() {
        return 0;
    }
}
