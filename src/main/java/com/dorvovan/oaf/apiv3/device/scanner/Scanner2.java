/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public interface Scanner2 {
}
