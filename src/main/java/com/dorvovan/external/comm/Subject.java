/*
 * A source of byte messages that Observers register with and are removed from.
 */
package com.dorvovan.external.comm;

public interface Subject {
    void notifyObserver(byte[] msg);
    void registerObserver(Observer observer);
    void removeObserver(Observer observer);
}
