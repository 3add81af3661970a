/*
 * Holds one shared default TypeInfo built only from Object.class with a single ParameterInfo, plus
 * per-instance state: an ArrayMap pool created empty and an AtomicReference for a pending value,
 * initially null.
 */
package app.state;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import androidx.collection.ArrayMap;

import app.load.ParameterInfo;
import app.load.TypeInfo;

import app.transcode.DrawableTranscoder;

public final class SharedRegistry {
    public static final TypeInfo DEFAULT_TYPE =
            new TypeInfo(Object.class, Object.class, Object.class, Collections.singletonList(new ParameterInfo(Object.class, Object.class, Object.class, Collections.emptyList(), new DrawableTranscoder(0), null)), null);

    public final ArrayMap pool = new ArrayMap(0);
    public final AtomicReference pending = new AtomicReference();
}
