/*
 * Receives a SlotResult together with the Monitor it came from.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface SlotMonitorListener {
    void onResult(Monitor fromSlotMonitor, SlotResult result);
}
