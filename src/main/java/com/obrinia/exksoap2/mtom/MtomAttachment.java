/*
 * Outgoing attachment: a stream with a random UUID content id and octet-stream type by default,
 * plus an inline flag that sets how writeAttachment references it.
 */
package com.obrinia.exksoap2.mtom;

import java.io.InputStream;
import java.io.Serializable;
import java.util.UUID;

public final class MtomAttachment implements Serializable {
    public final String contentId;
    public String contentType;
    public final InputStream stream;

    public boolean inline;

    public MtomAttachment(final InputStream stream) {
        contentId = UUID.randomUUID().toString();
        contentType = "application/octet-stream";
        this.stream = stream;
    }
}
