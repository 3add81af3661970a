/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.dorvovan.oaf.apiv3.device.serialport;

public interface SerialPortDriver {
}
