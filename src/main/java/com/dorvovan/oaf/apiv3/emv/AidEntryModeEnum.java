/*
 * Whether an AID applies to contact, contactless, or both entry modes.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum AidEntryModeEnum {
    AID_ENTRY_CONTACT, AID_ENTRY_CONTACTLESS, AID_ENTRY_CONTACT_CONTACTLESS;
}
