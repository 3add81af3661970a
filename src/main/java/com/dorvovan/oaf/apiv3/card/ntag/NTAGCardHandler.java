/*
 * Empty handler interface; it declares no methods for callers to use.
 */
package com.dorvovan.oaf.apiv3.card.ntag;

public interface NTAGCardHandler {
}
