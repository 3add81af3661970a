/*
 * Adapts an InputStream to a mime4j binary body, so writeMultipartRequest can stream an attachment
 * into a MIME part without first reading it into memory.
 */
package com.obrinia.exksoap2.mtom;

import java.io.InputStream;

import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.SingleBody;

public final class StreamBinaryBody extends BinaryBody {
    public final InputStream stream;

    public StreamBinaryBody(final InputStream stream) {
        this.stream = stream;
    }

    @Override
    public SingleBody copy() {
        // The copy shares the same stream, so its bytes can be read only once across all copies.
        return new StreamBinaryBody(stream);
    }

    @Override
    public InputStream getInputStream() {
        return stream;
    }
}
