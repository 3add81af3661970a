package com.obrinia.exksoap2.mtom;

import java.io.Serializable;

/**
 * Wraps binary data for MTOM. Writers use bytes first and fall back to attachment only when bytes
 * is null.
 */
public final class MtomBinary implements Serializable {
    public String contentType;

    /** Either bytes or attachment must be set */
    public byte[] bytes;
    /** Either bytes or attachment must be set */
    public transient AttachmentInfo attachment;

    public MtomBinary(final byte[] bytes) {
        this.bytes = bytes;
    }

    public MtomBinary(AttachmentInfo ai) {
        attachment = ai;
    }
}
