/*
 * Declares no constants, so a variable of this type holds only null.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvCardBrandEnum {
}
