/*
 * Line alignment taken by NumberKeyborad.setLineDisplay: center, right or left.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum AlignEnum {
    CENTER, RIGHT, LEFT;
}
