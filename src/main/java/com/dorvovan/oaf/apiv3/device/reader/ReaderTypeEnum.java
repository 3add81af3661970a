/*
 * Chooses the inner or outer reader passed to setSearchReader.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum ReaderTypeEnum {
    INNER, OUTER;
}
