/*
 * Marker interface for the HSM device; it declares no methods.
 */
package com.dorvovan.oaf.apiv3.hsm;

public interface HSMDevice {
}
