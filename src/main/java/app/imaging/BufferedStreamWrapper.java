package app.imaging;

/** The buffer of a stream read ahead for decoding; limit is how much of it a mark keeps. */
public final class BufferedStreamWrapper {
    public byte[] buffer;
    public int limit;
}
