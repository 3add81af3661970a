package app.state;

import app.codec.ResourceEncoder;

/** A registry entry: the encoder that handles data of dataClass and its subclasses. */
public final class EncoderEntry {
    public Class<?> dataClass;
    public ResourceEncoder encoder;
}
