/*
 * An external device that is opened over a given CommInterface and then closed.
 */
package com.dorvovan.external.device;

import com.dorvovan.external.comm.CommInterface;

public interface Device {
    void close();
    boolean isDeviceClosed();
    int open(final CommInterface commInterface);
}
