/*
 * Callback that gets the bytes of one message from a Subject.
 */
package com.dorvovan.external.comm;

public interface Observer {
    void notify(byte[] msg);
}
