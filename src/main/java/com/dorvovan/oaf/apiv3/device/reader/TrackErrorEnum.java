/*
 * Why reading one track failed, stored per track in CardInfoEntity.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum TrackErrorEnum {
    PARITY_ERROR, LRC_ERROR, NO_STRIPE, READ_ERROR, OTHER_ERROR;
}
