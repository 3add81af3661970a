/*
 * Something that can be run and closed, named in slot monitor results.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface Monitor {
    void close();
    void run();
}
