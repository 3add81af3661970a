/*
 * View mode selector for the PIN keyboard; it defines no constants.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum PinKeyboardViewModeEnum {
}
