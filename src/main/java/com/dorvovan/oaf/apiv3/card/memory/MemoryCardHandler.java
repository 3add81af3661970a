/*
 * Handler type for memory cards; it declares no methods at all.
 */
package com.dorvovan.oaf.apiv3.card.memory;

public interface MemoryCardHandler {
}
