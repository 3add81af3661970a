/*
 * Contactless or contact entry, read from a transaction configuration.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvEntryModeEnum {
    EMV_ENTRY_MODE_CONTACTLESS, EMV_ENTRY_MODE_CONTACT;
}
