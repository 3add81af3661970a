/*
 * Quick-pass kinds a transaction may support, one per card scheme.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum QpassEnum {
    AMEX, DISCOVER, JCB, PAYPASS, PAYWAVE, QPBOC;
}
