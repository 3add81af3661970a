/*
 * The lights that LEDDriver.setLed can switch: green, red and yellow.
 */
package com.dorvovan.oaf.apiv3.device.led;

public enum LightModeEnum {
    GREEN, RED, YELLOW;
}
