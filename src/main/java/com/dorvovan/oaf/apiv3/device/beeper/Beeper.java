/*
 * Beeps for a given time, in one form together with a div value.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

public interface Beeper {
    void beep(int beepTime);
    void beep(short div, short beepTime);
}
