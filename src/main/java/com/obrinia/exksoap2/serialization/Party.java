/*
 * Holds a string that is written into serialized output as raw markup: write reaches the
 * serializer's underlying writer by reflection so the text skips the serializer's escaping.
 */
package com.obrinia.exksoap2.serialization;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;

import org.ksoap2.serialization.ValueWriter;
import org.xmlpull.v1.XmlSerializer;

public final class Party implements ValueWriter {
    /**
     * Markup to emit verbatim, such as the joined schema and diffgram text built by
     * Amount.readUnknown.
     */
    public String value;

    public final String toString() {
        return this.value;
    }

    // Writes the raw text straight to the serializer's underlying writer, bypassing escaping
    public final void write(XmlSerializer serializer) throws IOException {
        try {
            // Flushing first sends output still held by the serializer to the writer, so the raw
            // text lands after it.
            serializer.flush();
            // getDeclaredField searches only the serializer's concrete class, so a serializer
            // without a field named writer ends up in the catch below and writes nothing.
            Field field = serializer.getClass().getDeclaredField("writer");
            field.setAccessible(true);
            ((Writer)field.get(serializer)).write(value.toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
